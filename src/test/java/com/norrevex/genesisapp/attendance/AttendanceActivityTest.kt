/*
 * Signs in to the church CRM as a chosen Unity token, opens the attendance screen through the
 * intent the menu builds, and reads the groups list by binding the adapter's rows. An admin sees
 * all five groups sorted, and a search narrows them. A leader sees the two permitted groups, which
 * a local-only repository read then returns from storage. A signed-out screen loads and stores
 * nothing.
 */
package com.norrevex.genesisapp.attendance

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.norrevex.fmskit.services.Environment
import com.norrevex.genesisapp.R
import com.norrevex.genesisapp.services.ChurchCrmSession
import com.norrevex.stubs.StubServerRule
import com.norrevex.stubs.idleUntil
import kotlinx.coroutines.runBlocking
import mb.android.kits.sccrm.ObjectBox
import mb.android.kits.sccrm.ObjectBoxNative
import mb.android.kits.sccrm.session.SessionUser
import mb.android.kits.sccrm.session.entities.SessionMetadata
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assume.assumeTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The attendance screen, started as the menu starts it, against the stub server's church CRM. */
@RunWith(RobolectricTestRunner::class)
class AttendanceActivityTest {
    /**
     * The rule does no sign-in: each test signs in through signIn with the token it needs.
     */
    @get:Rule
    val stub = StubServerRule(signIn = false)

    @Before
    fun setUp() {
        assumeTrue(ObjectBoxNative.loads)
        SessionUser.clear()
        SessionMetadata.clear()
        // Stored groups are removed so the local read and the empty-box check below see only what
        // that test fetched.
        ObjectBox.store.boxFor(AttendanceGroup::class.java).removeAll()
    }

    /** The start's sign-in, as the person whose Unity token the settings name. */
    private fun signIn(unityToken: String) {
        // The token in the current environment decides whose session ChurchCrmSession.start opens.
        Environment.setCurrent(Environment.current().copy(unityToken = unityToken))
        var done: Boolean? = null
        // start reports a Boolean through its callback; null here means it has not answered yet.
        ChurchCrmSession.start { done = it }
        idleUntil("the CRM sign-in") { done != null }
        assertTrue(done == true)
        // After a successful start, the test also waits until SessionUser reports the user as
        // logged in.
        idleUntil("the logged-in user") { SessionUser.loggedIn.value }
    }

    private class Screen(val activity: AttendanceActivity, val groups: AttendanceGroupsFragment) {
        val view: View get() = groups.requireView()
        val emptyTextShown get() = view.findViewById<TextView>(R.id.attendanceGroupsEmptyText).visibility == View.VISIBLE

        /** The rows as the list binds them: "name (member count)". */
        fun rows(): List<String> = (0 until groups.adapter.itemCount).map { position ->
            val holder = groups.adapter.createViewHolder(view.findViewById<RecyclerView>(R.id.attendanceGroupsList), 0)
            // Binding a fresh holder for each position, rather than reading laid-out children,
            // needs no measure or layout pass; each row reads "name (count)".
            groups.adapter.bindViewHolder(holder, position)
            "${holder.binding.attendanceGroupItemName.text} (${holder.binding.attendanceGroupItemMemberCount.text})"
        }

        /**
         * With submit = false, the list must narrow on the text change alone.
         */
        fun search(query: String) = view.findViewById<SearchView>(R.id.attendanceGroupSearch).setQuery(query, false)
    }

    /**
     * The screen is built with the intent AttendanceActivity.start sends from a plain activity, so
     * it gets the page id that call puts in.
     */
    private fun open(): Screen {
        val menu = Robolectric.buildActivity(Activity::class.java).setup().get()
        AttendanceActivity.start(menu, "attendance")
        val activity = Robolectric.buildActivity(AttendanceActivity::class.java, shadowOf(menu).nextStartedActivity)
            .setup().get()
        val root = activity.supportFragmentManager.findFragmentById(R.id.frameContainer) as AttendanceRootFragment
        // The groups fragment sits inside the root fragment's child container.
        return Screen(activity, root.childFragmentManager.findFragmentById(R.id.attendanceRootContainer) as AttendanceGroupsFragment)
    }

    @Test
    fun anAdminSeesEveryGroupSortedAndASearchNarrowsTheListOrShowsTheEmptyText() {
        signIn("unity-local-token")
        val screen = open()

        assertEquals("Attendance", screen.activity.findViewById<Toolbar>(R.id.toolbar).title)
        idleUntil("the five groups") { screen.groups.adapter.itemCount == 5 }
        // Rows come sorted by name, each with its member count.
        assertEquals(
            listOf("Bible Study (5)", "Choir (3)", "Men's Breakfast (3)", "Young Adults (2)", "Youth Group (4)"),
            screen.rows()
        )
        assertFalse(screen.emptyTextShown)

        screen.search("you")
        idleUntil("the search's two groups") { screen.groups.adapter.itemCount == 2 }
        assertEquals(listOf("Young Adults (2)", "Youth Group (4)"), screen.rows())

        // A query matching no group empties the adapter and shows the empty text.
        screen.search("zzz")
        idleUntil("the empty text") { screen.emptyTextShown }
        assertEquals(0, screen.groups.adapter.itemCount)
    }

    @Test
    fun aUserWithTwoPermittedGroupsSeesThoseTwoAndALocalReadReturnsWhatThatFetchStored() {
        signIn("unity-leader-token")
        val screen = open()

        idleUntil("the two permitted groups") { screen.groups.adapter.itemCount == 2 }
        assertEquals(listOf("Men's Breakfast (3)", "Young Adults (2)"), screen.rows())

        // With the server gone, remoteFetch = false still answers: the groups the last remote fetch stored.
        stub.server.stop()
        val repository = AttendanceRepository.Impl()
        val stored = runBlocking { repository.getGroups(null, remoteFetch = false) }
        // Group 12 has 3 people and group 14 has 2; sorting by id keeps the check from depending
        // on the stored order.
        assertEquals(listOf(12 to 3, 14 to 2), stored.map { it.groupId to it.peopleCount }.sortedBy { it.first })
        // Passing ids limits the local read to those groups.
        assertEquals(listOf("Young Adults"), runBlocking { repository.getGroups(listOf(14), remoteFetch = false) }.map { it.name })
    }

    @Test
    fun loggedOutTheScreenLoadsNothing() {
        signIn("unity-local-token")
        // Signed out, with the last session's metadata still kept.
        SessionUser.clear()
        idleUntil("the sign-out") { !SessionUser.loggedIn.value }
        val screen = open()

        // A fixed half-second wait, since a load that never happens sends no event to wait for.
        val halfASecond = System.currentTimeMillis() + 500
        idleUntil("half a second") { System.currentTimeMillis() >= halfASecond }
        assertEquals(0, screen.groups.adapter.itemCount)
        // The empty text stays hidden as well, besides the list staying empty.
        assertFalse(screen.emptyTextShown)
        // setUp cleared the box, so any group here would have come from this screen.
        assertTrue(ObjectBox.store.boxFor(AttendanceGroup::class.java).all.isEmpty())
    }
}
