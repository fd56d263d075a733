/*
 * Launches the main activity against the stub server with no prior sign-in and checks the welcome
 * text from the service-planning menu module. It waits for the activity's own sign-in, then
 * follows the get-started button to the schedule list. A second launch in the same test goes
 * straight to the schedule, and the first two side-menu entries start the availability and
 * attendance screens.
 */
package com.norrevex.genesisapp

import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norrevex.genesisapp.attendance.AttendanceActivity
import com.norrevex.genesisapp.navigation.MenuHelper
import com.norrevex.genesisapp.servicePlanning.EventListAdapter
import com.norrevex.genesisapp.servicePlanning.ServicePlanningListFragment
import com.norrevex.genesisapp.servicePlanning.ServicePlanningListItem.Event
import com.norrevex.genesisapp.servicePlanning.ServicePlanningTabsFragment
import com.norrevex.genesisapp.servicePlanning.myAvailability.MyAvailabilityActivity
import com.norrevex.stubs.StubServerRule
import com.norrevex.stubs.idleUntil
import mb.android.kits.sccrm.ObjectBoxNative
import mb.android.kits.sccrm.session.SessionUser
import org.junit.Assert.assertEquals
import org.junit.Assume.assumeTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The launcher, as the host starts it, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * With signIn = false the launcher does the sign-in, which the test waits for before touching
     * the schedule.
     */
    @get:Rule
    val stub = StubServerRule(signIn = false)

    @Before
    fun setUp() {
        // Skips the test, rather than failing it, where ObjectBoxNative reports that the native
        // library does not load.
        assumeTrue(ObjectBoxNative.loads)
        // Starts each run with no stored session user.
        SessionUser.clear()
    }

    @Test
    fun welcomeFirstThenTheScheduleAndTheMenuOpensTheOtherModules() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(MenuHelper.servicePlanningModule()!!.volunteerWelcomeMessage,
            activity.findViewById<TextView>(R.id.txtInstructionNotes).text.toString())
        idleUntil("the sign-in") { SessionUser.loggedIn() && SessionUser.get() != null }

        activity.findViewById<TextView>(R.id.btnGetStartedServicePlanning).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The schedule sits in frameContainer as a tabs fragment whose first list fragment owns
        // the event adapter.
        val tabs = activity.supportFragmentManager.findFragmentById(R.id.frameContainer) as ServicePlanningTabsFragment
        val list = tabs.childFragmentManager.fragments.filterIsInstance<ServicePlanningListFragment>().first()
        val adapter = list.requireView().findViewById<RecyclerView>(R.id.rvEventList).adapter as EventListAdapter
        idleUntil("the stub's events") { adapter.itemCount > 0 }
        // Ids up to 9011 are filtered out before comparing, so only 9021, 9031 and 9041 must
        // appear, in that order.
        assertEquals(listOf(9021L, 9031L, 9041L), adapter.items.filterIsInstance<Event>().map { it.id }.filter { it > 9011L })

        // Started again, the launcher opens the schedule at once.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(ServicePlanningTabsFragment::class.java,
            again.supportFragmentManager.findFragmentById(R.id.frameContainer)!!.javaClass)

        // Each nextStartedActivity call takes the oldest intent not yet read, so the two checks
        // see the two clicks in order.
        shadowOf(activity).clickMenuItem(0)
        assertEquals(MyAvailabilityActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        shadowOf(activity).clickMenuItem(1)
        val attendance = shadowOf(activity).nextStartedActivity
        assertEquals(AttendanceActivity::class.java.name, attendance.component!!.className)
        // The attendance intent carries its page id under PAGE_ID_KEY.
        assertEquals("attendance", attendance.getStringExtra(AttendanceActivity.PAGE_ID_KEY))
    }
}
