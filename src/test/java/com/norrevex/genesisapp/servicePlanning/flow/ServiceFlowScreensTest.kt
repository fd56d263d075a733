/*
 * Walks the service flow screens reached from ServicePlanningEventActivity: the flow list, an
 * item's details, the led-by screen, the playlist and the music player, all against the stub's
 * seed. openFlowList starts the activity with the user's assignments, optionally on the event
 * before so that the flow is opened after paging, then taps the first menu row and waits for rows.
 * Details, led-by and player screens are pushed into the activity's frameContainer, which top
 * reads. Every click and back goes through the local idleUntil, which idles at least once so that
 * the transaction or post a tap started has run before anything is read.
 */
package com.norrevex.genesisapp.servicePlanning.flow

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.norrevex.genesisapp.GenesisAppApplication
import com.norrevex.genesisapp.R
import com.norrevex.genesisapp.servicePlanning.ServicePlanningListItem.Event
import com.norrevex.genesisapp.servicePlanning.eventPager.ServicePlanningEventActivity
import com.norrevex.genesisapp.servicePlanning.musicPlayer.MusicPlayerScreen
import com.norrevex.genesisapp.services.MinistryOneService
import com.norrevex.stubs.StubServerRule
import com.norrevex.stubs.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Service flow list, details, led-by, playlist and player, from the event screen, against the stub's seed. */
@RunWith(RobolectricTestRunner::class)
class ServiceFlowScreensTest {
    @get:Rule
    val stub = StubServerRule()
    private lateinit var activity: ServicePlanningEventActivity

    /** Idles at least once, then until [condition] holds. */
    private fun idleUntil(condition: () -> Boolean) {
        var idled = false
        // also returns the old value, so the first check gives false and flips idled; the shared
        // idleUntil must therefore idle once before the condition counts. With { true } this is
        // simply "idle once".
        idleUntil("the screen") { idled.also { idled = true } && condition() }
    }

    /** Starts the event screen for one of the user's assignments (or the one before it, then taps next) and opens its service flow list. */
    private fun openFlowList(assignmentId: Long, pageToIt: Boolean = false): ServiceFlowListFragment {
        // The same query the schedule uses, covering all of the user's seeded assignments.
        val events = MinistryOneService.servicePlanning.selfAssignmentsPaged("01/01/2000", "12/31/2100", 1, 50, null, false)
            .execute().body()!!.data.mapTo(ArrayList()) { Event.fromApi(it, fetchTimes = true) }
        val event = events.first { it.id == assignmentId }
        val intent = Intent(GenesisAppApplication.getInstance(), ServicePlanningEventActivity::class.java)
            .putExtra(ServicePlanningEventActivity.eventKey, if (pageToIt) events[events.indexOf(event) - 1] else event)
            .putParcelableArrayListExtra(ServicePlanningEventActivity.EVENT_KEY_LIST, events)
        activity = Robolectric.buildActivity(ServicePlanningEventActivity::class.java, intent).setup().get()
        val pager = activity.supportFragmentManager.fragments.first()
        // The pager fragment is found before its view exists, so view may still be null. The menu
        // counts as ready once its four rows are there.
        val menuReady = { pager.view?.findViewById<ViewGroup>(R.id.servicePlanningEventMenuItemsContainer)?.childCount == 4 }
        idleUntil(menuReady)
        if (pageToIt) {
            click(pager.requireView().findViewById(R.id.servicePlanningEventRight))
            // After paging, waits for both the new date and the rebuilt menu, so that the tap
            // below reaches the paged event's menu.
            idleUntil { pager.text(R.id.servicePlanningEventDate).startsWith(event.dateWithYear) && menuReady() }
        }
        pager.requireView().findViewById<ViewGroup>(R.id.servicePlanningEventMenuItemsContainer).getChildAt(0).performClick()
        // Running the pending transactions puts the flow list in the container at once, so the
        // lookup does not miss it.
        val list = pager.childFragmentManager.let { it.executePendingTransactions(); it.findFragmentById(R.id.servicePlanningEventContainer) }
        idleUntil { list!!.adapter().itemCount > 0 }
        return list as ServiceFlowListFragment
    }

    /**
     * Picks the list by screen type and lays it out, since it has no size otherwise. Rows then
     * exist for row to find.
     */
    private fun Fragment.adapter() = requireView().findViewById<RecyclerView>(
        if (this is ServiceFlowListFragment) R.id.rvServiceFlowList else R.id.rvServiceFlowPlayList
    ).apply { measure(0, 0); layout(0, 0, 1000, 5000) }.adapter!!

    /**
     * Works only after adapter has laid the list out; otherwise the holder is null and the !!
     * fails.
     */
    private fun Fragment.row(position: Int) = requireView().findViewById<RecyclerView>(
        if (this is ServiceFlowListFragment) R.id.rvServiceFlowList else R.id.rvServiceFlowPlayList
    ).findViewHolderForAdapterPosition(position)!!.itemView

    private fun top() = activity.supportFragmentManager.findFragmentById(R.id.frameContainer)!!
    private fun Fragment.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()
    private fun Fragment.shown(id: Int) = requireView().findViewById<View>(id).visibility == View.VISIBLE
    private fun click(view: View) {
        view.performClick()
        idleUntil { true }
    }

    private fun back() {
        // Pops the top screen off frameContainer, and the idle lets the pop run.
        activity.onBackPressed()
        idleUntil { true }
    }

    private fun ServiceFlowListFragment.names() = (adapter() as ServiceFlowAdapter).eventList.map {
        (it as? ServiceFlowListItem.FlowElementHeader)?.let { h -> "# ${h.headerTitle}" } ?: (it as ServiceFlowListItem.ServiceFlowDetails).name
    }

    /** Taps the list's row [name]; waits for the details it opens. */
    private fun ServiceFlowListFragment.details(name: String): Fragment {
        // names maps the adapter's list one to one, headers included, so its index equals the
        // adapter position.
        click(row(names().indexOf(name)))
        val details = top() as ServiceFlowDetailsScreen
        // Waits either for the details of this item with the led-by line filled, or for the empty
        // view of an item without data. The && pair binds before the ||.
        idleUntil { details.shown(R.id.llMainView) && details.text(R.id.txtEventDate) == name && details.text(R.id.txtLedBy) != "" || details.shown(R.id.txtEmptyView) }
        return details
    }

    @Test
    fun theFlowListOpensTheDetailsWithTheirLedByRulesAndTheLedByScreen() {
        val list = openFlowList(9021, pageToIt = true)
        // 9021 is reached by paging from the event before it, so the list must follow the paged
        // event.
        assertEquals(listOf("# Pre-service", "Sound check", "# Worship", "# Service start", "Opening song", "Second song", "Message"), list.names())
        assertEquals(0xFF4A6FA5.toInt(), (list.row(0).background as ColorDrawable).color)
        // Row 4 is the first song, after three headers and one item: its time, song name, and
        // start and end keys.
        assertEquals(listOf("10:00 am", "Morning Light", "G", "A"), listOf(R.id.txtServiceFlowTime, R.id.txtServiceFlowSongName, R.id.txtStartSongKey, R.id.txtEndSongKey).map { list.row(4).findViewById<TextView>(it).text.toString() })
        assertEquals(true, list.shown(R.id.btnPlaylist))

        val opening = list.details("Opening song")
        // One responsible person plus others gives "Led by:" and a name with "and others". View
        // more and the attachment show, and the song map note starts hidden.
        assertEquals(listOf("Morning Light", "G", "A", "V1/C", "Led by:", "Sam Rivera and others"),
            listOf(R.id.txtEventSongsFileTitle, R.id.txtStartSongKey, R.id.txtEndSongKey, R.id.txtSongVerse, R.id.txtLedBy, R.id.txtLedByUserName).map { opening.text(it) })
        assertEquals(listOf(true, true, false), listOf(R.id.txtViewMore, R.id.llPlayAttachment, R.id.llSongMapNote).map { opening.shown(it) })
        // Tapping the song map header reveals the note.
        click(opening.requireView().findViewById(R.id.llSongMapHeader))
        assertEquals(true, opening.shown(R.id.llSongMapNote))
        click(opening.requireView().findViewById(R.id.llPlayYoutube))
        assertEquals(Uri.parse("vnd.youtube:mLight301"), shadowOf(activity).nextStartedActivity.data)
        // No app takes the Spotify link: the web player's does.
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://open.spotify.com/track/3mLight301"))
        shadowOf(activity.packageManager).addResolveInfoForIntent(web, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "web"; name = "Browser" } })
        // With checkActivities on, starting an Intent that nothing resolves fails. So only the
        // registered web Intent can start.
        shadowOf(activity.application).checkActivities(true)
        click(opening.requireView().findViewById(R.id.llPlaySpotify))
        assertEquals(web.data, shadowOf(activity).nextStartedActivity.data)

        click(opening.requireView().findViewById(R.id.txtViewMore))
        val ledBy = top() as ServiceFlowLedByDetailsScreen
        // 6 rows: the Led by header, the responsible person, the People header and three entries.
        assertEquals(6, ledBy.requireView().findViewById<RecyclerView>(R.id.rvLedByUserList).adapter!!.itemCount)
        // The paged event's date, not the one the activity was started with, here and back from the player.
        val date = list.requireArguments().getParcelable<Event>("event")!!.dateWithYear
        assertEquals(date, activity.servicePlanningToolbar!!.title.toString())
        back()
        // The attachment opens the player on the item's song.
        click(opening.requireView().findViewById(R.id.llPlayAttachment))
        assertEquals("Morning Light", (top() as MusicPlayerScreen).text(R.id.txtSongName))
        back()
        assertEquals(date, activity.servicePlanningToolbar!!.title.toString())
        // Back to the list before opening the next item.
        back()

        // Nobody responsible and one person without a note: "People:", no "view more".
        val second = list.details("Second song")
        assertEquals(listOf("People:", "Sam Rivera"), listOf(second.text(R.id.txtLedBy), second.text(R.id.txtLedByUserName)))
        assertEquals(listOf(false, true), listOf(second.shown(R.id.txtViewMore), second.shown(R.id.llPlayAttachment)))
        back()
        // Neither: the empty text instead; no song, so nothing to play.
        val message = list.details("Message")
        assertEquals(listOf(true, false, false), listOf(R.id.txtEmptyView, R.id.displayDataLayout, R.id.llPlayAttachment).map { message.shown(it) })

        // A flow where no item starts the event has the start header last.
        assertEquals("# Service start", openFlowList(9011).names().last())
    }

    @Test
    fun thePlaylistPlaysFromTheTappedSongOn() {
        // Registers each song URL with ShadowMediaPlayer as 120000 ms long so that preparing
        // succeeds, and 120000 ms shows as 2:00.
        for (song in listOf("morning-light", "steady-ground")) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://files.example.org/$song.mp3"), ShadowMediaPlayer.MediaInfo(120_000, 0))
        }
        click(openFlowList(9021).requireView().findViewById(R.id.btnPlaylist))
        val playlist = top() as ServiceFlowPlaylistListFragment
        // The playlist holds the two seeded songs.
        idleUntil { playlist.adapter().itemCount == 2 }
        assertEquals("steady-ground.mp3", playlist.row(1).findViewById<TextView>(R.id.txtFileName).text.toString())

        // Tapping the second row's play icon starts the player on that song, not on the first.
        click(playlist.row(1).findViewById(R.id.playSongImage))
        val player = top() as MusicPlayerScreen
        assertEquals("Steady Ground", player.text(R.id.txtSongName))
        // With two songs, next from the second one gives the first. Its duration comes from the
        // registered media info.
        click(player.requireView().findViewById(R.id.nextButton))
        assertEquals("Morning Light", player.text(R.id.txtSongName))
        assertEquals("2:00", player.text(R.id.totalTimeDuration))
    }
}
