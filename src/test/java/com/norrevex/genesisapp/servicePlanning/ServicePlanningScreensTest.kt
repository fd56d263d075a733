/*
 * Drives the service planning screens end to end under Robolectric. StubServerRule serves seeded
 * assignments over HTTP, and idleUntil polls until an asynchronous result reaches the views. Most
 * tests fetch the user's assignments through MinistryOneService, turn each into an Event, and
 * start ServicePlanningEventActivity with one event plus the whole list, as the schedule does. The
 * helpers reach through the activity's first fragment, the pager, to its child fragment manager,
 * where the screen in the event container and the status sheet live. The activity controller is
 * kept in a field so that a test can recreate, pause or destroy the activity it started.
 */
package com.norrevex.genesisapp.servicePlanning

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.norrevex.fmskit.list.BottomSheetSelectorViewModel
import com.norrevex.genesisapp.GenesisAppApplication
import com.norrevex.genesisapp.R
import com.norrevex.genesisapp.navigation.MenuHelper
import com.norrevex.genesisapp.servicePlanning.ServicePlanningListItem.Event
import com.norrevex.genesisapp.servicePlanning.db.ServicePlanningPreferencesUtils
import com.norrevex.genesisapp.servicePlanning.eventPager.ServicePlanningEventActivity
import com.norrevex.genesisapp.servicePlanning.eventPager.ServicePlanningEventFragment
import com.norrevex.genesisapp.servicePlanning.files.ServicePlanningFilesListAdapter
import com.norrevex.genesisapp.servicePlanning.files.ServicePlanningFilesListItem
import com.norrevex.genesisapp.servicePlanning.musicPlayer.MusicPlayerScreen
import com.norrevex.genesisapp.services.MinistryOneService
import com.norrevex.genesisapp.utils.getString
import com.norrevex.stubs.StubServerRule
import com.norrevex.stubs.idleUntil
import java.net.ServerSocket
import java.net.URI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** The service planning screens under Robolectric, against the stub server and its seed. */
@RunWith(RobolectricTestRunner::class)
class ServicePlanningScreensTest {
    /**
     * The rule runs the stub server for each test. A test may stop it, or reuse its port, to make
     * calls fail.
     */
    @get:Rule
    val stub = StubServerRule()

    private fun <T : View> Fragment.find(id: Int): T = requireView().findViewById(id)

    /**
     * A RecyclerView here has no real parent layout. It is measured unconstrained and laid out
     * over a 1000 by 5000 pixel area so that view holders exist for
     * findViewHolderForAdapterPosition to return. Without this the lookup gives null.
     */
    private fun RecyclerView.laidOut() = apply { measure(0, 0); layout(0, 0, 1000, 5000) }

    /** The user's assignments, as the schedule lists them: 9001, 9011 (past), 9021, 9031, 9041 (coming). */
    private fun usersEvents(): ArrayList<Event> = MinistryOneService.servicePlanning
        .selfAssignmentsPaged("01/01/2000", "12/31/2100", 1, 50, null, false).execute().body()!!.data
        .mapTo(ArrayList()) { Event.fromApi(it, fetchTimes = true) }

    /**
     * Set by startEvent. The tests that recreate, pause or destroy the activity read it, and it
     * points at the last activity started.
     */
    private lateinit var controller: ActivityController<ServicePlanningEventActivity>

    /**
     * The pager needs both the starting event and the full list in order to page. The date view is
     * filled asynchronously, so an empty text means the event has not loaded yet, and the wait
     * stops as soon as it holds any text.
     */
    private fun startEvent(event: Event, events: ArrayList<Event>): ServicePlanningEventActivity {
        val intent = Intent(GenesisAppApplication.getInstance(), ServicePlanningEventActivity::class.java)
            .putExtra(ServicePlanningEventActivity.eventKey, event)
            .putParcelableArrayListExtra(ServicePlanningEventActivity.EVENT_KEY_LIST, events)
        controller = Robolectric.buildActivity(ServicePlanningEventActivity::class.java, intent).setup()
        val activity = controller.get()
        idleUntil("the event's date") { date(activity).isNotEmpty() }
        return activity
    }

    /**
     * Pager state is read from this date text, formatted as the date with year, a space, then the
     * upper-cased time.
     */
    private fun date(activity: FragmentActivity) = activity.findViewById<TextView>(R.id.servicePlanningEventDate).text.toString()

    /** The pager's own fragments: its screen in the container, and the status sheet. */
    private fun pagerFragments(activity: FragmentActivity) = activity.supportFragmentManager.fragments.first().childFragmentManager

    /**
     * This is null until a screen has been placed in the container. eventFragment casts it, so
     * calling that while a menu screen is shown fails with a cast error.
     */
    private fun shownScreen(activity: FragmentActivity) = pagerFragments(activity).findFragmentById(R.id.servicePlanningEventContainer)

    private fun eventFragment(activity: FragmentActivity) = shownScreen(activity) as ServicePlanningEventFragment

    /**
     * The status sheet is found only by its fragment tag, so the tag must match the one the pager
     * uses when it shows the sheet.
     */
    private fun sheetShown(activity: FragmentActivity) = pagerFragments(activity).findFragmentByTag("bottomSheetSelector") != null

    /** Opens the event screen's menu row [row] (0 flow, 1 assignments, 2 rehearsals, 3 files); returns its fragment. */
    private fun openMenuRow(activity: FragmentActivity, row: Int): Fragment {
        // Rows are taken by child index, so the menu order 0 flow, 1 assignments, 2 rehearsals, 3
        // files is assumed. Idling the main looper runs the fragment transaction that the click
        // posts before the container is read.
        eventFragment(activity).find<ViewGroup>(R.id.servicePlanningEventMenuItemsContainer).getChildAt(row).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The !! fails the test if the row put nothing in the container.
        return shownScreen(activity)!!
    }

    @Test
    fun welcomeGetStartedOpensTheScheduleWhichListsTheEventsByMonthAndOpensOne() {
        // Hosts the welcome fragment in a plain activity with the shell layout. The welcome
        // fragment replaces itself in frameContainer with the tabs, so that container must exist.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.setContentView(R.layout.activity_shell_with_toolbar)
        activity.supportFragmentManager.beginTransaction()
            .replace(R.id.frameContainer, ServicePlanningWelcomeScreenFragment.newInstance("servicePlanning")).commitNow()
        val welcome = activity.supportFragmentManager.findFragmentById(R.id.frameContainer)!!
        // The welcome text comes from the service planning module that MenuHelper holds. The shown
        // flag must start unset so that the click is what sets it.
        assertEquals(MenuHelper.servicePlanningModule()!!.volunteerWelcomeMessage, welcome.find<TextView>(R.id.txtInstructionNotes).text)
        assertFalse(ServicePlanningPreferencesUtils.isServicePlanningWelcomeMessageShown())

        welcome.find<View>(R.id.btnGetStartedServicePlanning).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ServicePlanningPreferencesUtils.isServicePlanningWelcomeMessageShown())
        // The click replaced the welcome fragment in the same container, and the cast fails if
        // anything but the tabs is there.
        val tabs = activity.supportFragmentManager.findFragmentById(R.id.frameContainer) as ServicePlanningTabsFragment

        val list = tabs.childFragmentManager.fragments.filterIsInstance<ServicePlanningListFragment>().first()
        val recycler = list.find<RecyclerView>(R.id.rvEventList)
        val adapter = recycler.adapter as EventListAdapter
        // The list loads from the stub after the tabs appear. An empty adapter means it has not
        // arrived yet.
        idleUntil("the upcoming events") { adapter.itemCount > 0 }
        // The coming events, in date order, each under the header of its month with the month's count.
        val events = adapter.items.filterIsInstance<Event>()
        // Ids up to 9011 are the seed's past assignments, so only later ids are kept. That leaves
        // 9021, 9031 and 9041, which must come in that date order.
        assertEquals(listOf(9021L, 9031L, 9041L), events.map { it.id }.filter { it > 9011L })
        val headers = adapter.items.filterIsInstance<ServicePlanningListItem.Header>()
        // Each event belongs to exactly one month header, so the headers' counts sum to the number
        // of events. For example, two events in one month and one in the next give headers
        // counting 2 and 1, and 2 + 1 = 3.
        assertEquals(events.size, headers.sumOf { it.count })
        // A header comes before any event, so the first row can never be an event.
        assertTrue(adapter.items.first() is ServicePlanningListItem.Header)

        // Adapter positions count headers too, so 9021's position is looked up in items, not in
        // the filtered events list.
        val row = recycler.laidOut().findViewHolderForAdapterPosition(adapter.items.indexOfFirst { it is Event && it.id == 9021L })!!
        assertEquals("Sunday Worship", row.itemView.findViewById<TextView>(R.id.txtEventTitle).text.toString())
        row.itemView.performClick()
        // The row opens the event activity with an Intent rather than a fragment. Robolectric
        // records the Intent instead of launching it, so its extras can be checked.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ServicePlanningEventActivity::class.java.name, started.component!!.className)
        assertEquals(9021L, started.getParcelableExtra(ServicePlanningEventActivity.eventKey, Event::class.java)!!.id)
        // The whole list of events shown goes along, in the same order, so that the event screen
        // can page through it.
        assertEquals(events, started.getParcelableArrayListExtra(ServicePlanningEventActivity.EVENT_KEY_LIST, Event::class.java))
    }

    @Test
    fun thePagerShowsTheDateAndPagesThroughTheListWithArrowsDisabledAtTheEnds() {
        val events = usersEvents()
        val activity = startEvent(events.first(), events)
        val left = activity.findViewById<View>(R.id.servicePlanningEventLeft)
        val right = activity.findViewById<View>(R.id.servicePlanningEventRight)
        // The first event has nothing before it, so the left arrow is off and the right one on.
        assertEquals("${events[0].dateWithYear} ${events[0].time.uppercase()}", date(activity))
        assertEquals(listOf(false, true), listOf(left.isEnabled, right.isEnabled))

        // An event that has begun can't be answered: its status button opens no sheet.
        eventFragment(activity).find<View>(R.id.servicePlanningEventStatusButtonContainer).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The first seeded event is past, so tapping its status leaves no sheet in the pager's
        // fragments.
        assertFalse(sheetShown(activity))

        // Pages one event at a time and waits for each event's date before the next click, so that
        // clicks don't outrun the loads.
        for (next in events.drop(1)) {
            right.performClick()
            idleUntil("event ${next.id}") { date(activity) == "${next.dateWithYear} ${next.time.uppercase()}" }
        }
        // At the last event only the left arrow stays on.
        assertEquals(listOf(true, false), listOf(left.isEnabled, right.isEnabled))
        left.performClick()
        // With the five seeded events, one step back from the last lands on index 3. Only the date
        // prefix is compared.
        idleUntil("event ${events[3].id}") { date(activity).startsWith(events[3].dateWithYear) }
        assertEquals(listOf(true, true), listOf(left.isEnabled, right.isEnabled))
    }

    @Test
    fun anAnswerGoesToTheServerAndAFailedOneRollsBackWithAToast() {
        val events = usersEvents()
        // 9021 is a coming event still marked tentative, so it can be answered.
        val activity = startEvent(events.first { it.id == 9021L }, events)
        val fragment = eventFragment(activity)
        val statusText = fragment.find<TextView>(R.id.servicePlanningEventStatusButtonText)
        assertEquals(getString(R.string.service_planning_status_tentative), statusText.text.toString())
        // The selector's view model is scoped to the activity, so the test can select an item
        // directly, as a tap in the sheet would.
        val sheet = ViewModelProvider(activity)[BottomSheetSelectorViewModel::class.java]
        // Opens the status sheet, then selects the item whose value is the status. The idle after
        // each step lets the sheet show, and then lets the selection open the note dialog.
        fun choose(status: Event.Status) {
            fragment.find<View>(R.id.servicePlanningEventStatusButtonContainer).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            sheet.select(sheet.items.value!!.first { it.value == status })
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Expects the note dialog to be the event fragment's only child fragment. It fills the
        // note and presses the positive button, which sends the answer.
        fun answer(note: String) {
            val dialog = fragment.childFragmentManager.fragments.single().let { (it as ServicePlanningAssignmentDialogFragment).dialog as AlertDialog }
            dialog.findViewById<TextView>(R.id.edtAssignmentNote)!!.text = note
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }

        choose(Event.Status.accepted)
        answer("See you there")
        // The server is asked directly until it stores status 1 for 9021, the value the accepted
        // answer is saved as.
        idleUntil("the accepted status on the server") {
            MinistryOneService.servicePlanning.getServicePlanningAssignment("9021").execute().body()!!.data!!.status == 1
        }
        assertEquals(getString(R.string.service_planning_status_accepted), statusText.text.toString())
        // Saving sets a shared flag on ServicePlanningListFragment so that the schedule reloads
        // when it comes back.
        assertTrue(ServicePlanningListFragment.refreshOnResume)

        // A failed answer goes back to the status last saved.
        val port = URI(stub.server.url).port
        // With the server stopped the call fails. The screen then shows the error toast and puts
        // back accepted, the status last saved, instead of declined.
        stub.server.stop()
        choose(Event.Status.declined)
        answer("")
        idleUntil("the failure") { ShadowToast.getTextOfLatestToast() == getString(R.string.updateAssignmentStatusError) }
        assertEquals(getString(R.string.service_planning_status_accepted), statusText.text.toString())

        // The user leaves before an answer fails (a socket holds the call until then): its toast still shows.
        ShadowToast.reset()
        // A ServerSocket on the stub's port takes the connection but never answers, so the call
        // stays pending until use closes the socket. The activity is destroyed inside that window,
        // so the failure arrives after the screen is gone and must still show its toast.
        ServerSocket(port).use {
            choose(Event.Status.declined)
            answer("")
            shadowOf(Looper.getMainLooper()).idle()
            controller.pause().stop().destroy()
        }
        idleUntil("the failure after leaving") { ShadowToast.getTextOfLatestToast() == getString(R.string.updateAssignmentStatusError) }
    }

    @Test
    fun aMenuScreenStaysWhenTheActivityIsRecreatedAndFollowsThePagedEvent() {
        val events = usersEvents()
        // 9011 is past, so its status can't be answered.
        startEvent(events.first { it.id == 9011L }, events)
        openMenuRow(controller.get(), 1)
        // Recreating rebuilds the fragments from saved state. The assignments screen, not the
        // event screen, must come back in the container.
        val activity = controller.recreate().get()
        idleUntil("the restored event") { date(activity).isNotEmpty() }
        assertTrue(shownScreen(activity) is ServicePlanningAssignmentUserListFragment)

        // Paged on the assignments, back leads to the next event's screen, which can be answered unlike 9011.
        val next = events.first { it.id == 9021L }
        // Paging while the assignments are shown keeps that screen in place for the new event.
        activity.findViewById<View>(R.id.servicePlanningEventRight).performClick()
        idleUntil("event 9021") { date(activity) == "${next.dateWithYear} ${next.time.uppercase()}" }
        assertTrue(shownScreen(activity) is ServicePlanningAssignmentUserListFragment)
        // Back returns to the event screen, now for 9021, whose status button opens the sheet.
        activity.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        eventFragment(activity).find<View>(R.id.servicePlanningEventStatusButtonContainer).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(sheetShown(activity))
    }

    @Test
    fun assignmentsByTeamWithTheTeamFilterThenRehearsalsThenFilesByType() {
        val events = usersEvents()
        val activity = startEvent(events.first { it.id == 9021L }, events)

        val assignments = openMenuRow(activity, 1)
        // The assignments list reuses EventListAdapter with headers and user rows.
        val users = assignments.find<RecyclerView>(R.id.rvUserList).adapter as EventListAdapter
        idleUntil("the assignments") { users.itemCount > 0 }
        // Grouped by team in team order; Priya, who hasn't answered, is left out.
        fun rows() = users.items.map { (it as? ServicePlanningListItem.Header)?.title ?: (it as ServicePlanningListItem.UserDetails).name }
        // Three teams with two, one and one answered members give 3 headers plus 4 users, which is
        // the 7 rows checked again after the filter is cleared.
        assertEquals(listOf("Band", "Jordan Avery", "Marcus Lee", "Tech", "Hannah Okafor", "Vocals", "Sam Rivera"), rows())
        val sheet = ViewModelProvider(activity)[BottomSheetSelectorViewModel::class.java]
        // The team filter reuses the activity's selector sheet, and its first item stands for all
        // teams.
        assertEquals(listOf("All teams", "Band", "Tech", "Vocals"), sheet.items.value!!.map { it.name })
        sheet.select(sheet.items.value!!.first { it.name == "Vocals" })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Vocals", "Sam Rivera"), rows())
        // The chosen team's name also replaces the filter label.
        assertEquals("Vocals", assignments.find<TextView>(R.id.spSelectTeam).text.toString())
        // Picking the first item brings every team back, so the count returns to 3 + 4 = 7.
        sheet.select(sheet.items.value!!.first())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(7, users.itemCount)

        // Back to the event screen before opening the next menu row. openMenuRow reads the menu
        // from eventFragment, which needs that screen shown.
        activity.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        val rehearsals = openMenuRow(activity, 2).find<RecyclerView>(R.id.rvRehearsalList).adapter as EventListAdapter
        idleUntil("the rehearsals") { rehearsals.itemCount > 0 }
        // Rehearsals are a flat list without headers, compared by location in the order the screen
        // gives them.
        assertEquals(listOf("Music room", "Main Sanctuary"), rehearsals.items.map { (it as ServicePlanningListItem.Rehearsals).location })

        activity.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        // Laid out at once so that rows exist before the files arrive, and laid out again on each
        // tap.
        val files = openMenuRow(activity, 3).find<RecyclerView>(R.id.servicePlanningFilesList).laidOut()
        val adapter = files.adapter as ServicePlanningFilesListAdapter
        idleUntil("the files") { adapter.itemCount > 0 }
        // Finds the file's position by name in the adapter's eventList, which also holds other
        // item types, then taps that row.
        fun tap(name: String) {
            files.laidOut().findViewHolderForAdapterPosition(adapter.eventList.indexOfFirst {
                it is ServicePlanningFilesListItem.File && it.fileName == name
            })!!.itemView.performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Each type opens differently. The video starts a view Intent, the document is queued with
        // DownloadManager, and the audio file opens the music player in the activity's
        // frameContainer.
        tap("announcements.mp4")
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        tap("order-of-service.pdf")
        val downloads = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        assertEquals(1, shadowOf(downloads).requestCount)
        tap("morning-light.mp3")
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.frameContainer) is MusicPlayerScreen)
    }
}
