/*
 * Tests TabbedFormsFragment through PagesFragment, a subclass that fills the base's pager adapter
 * with blank fragments, page names and page ids, and shows the tab strip only when there is more
 * than one page. The test attaches it to a bare activity and checks the two starting tabs. It then
 * cuts the pages down to one and checks that the strip hides and that pages are matched by id.
 */
package com.norrevex.genesisapp.shared

import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayout
import com.norrevex.genesisapp.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TabbedFormsFragmentTest {

    /** Shows its pages as the schedule does: the strip only when there is a choice. */
    class PagesFragment : TabbedFormsFragment() {
        override fun setupFragments() = show(listOf("Upcoming" to 1L, "Past" to 2L))

        /**
         * Fragments, names and ids are set before notifyDataSetChanged so the adapter and tabs
         * rebuild from the full new set. Zero or one page hides the strip.
         */
        fun show(pages: List<Pair<String, Long>>) {
            mPagerAdapter.setFragments(pages.map { Fragment() })
            mPagerAdapter.setFragmentNames(pages.map { it.first })
            mPagerAdapter.setFragmentIds(pages.map { it.second })
            mPagerAdapter.notifyDataSetChanged()
            if (pages.size <= 1) hideTabs() else showTabs()
        }

        /** The fragment shown for the page with this id (FragmentPagerAdapter's tag). */
        fun page(id: Long) = childFragmentManager.findFragmentByTag("android:switcher:${mViewPager.id}:$id")!!
    }

    @Test
    fun showsItsPagesAsTabsAndHidesTheStripForOne() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = PagesFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        shadowOf(Looper.getMainLooper()).idle()
        val tabs = fragment.requireView().findViewById<TabLayout>(R.id.tabLayout)

        assertEquals(View.VISIBLE, tabs.visibility)
        assertEquals(listOf("Upcoming", "Past"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        val first = fragment.page(1)

        // A page keeps its fragment while its id stays.
        fragment.show(listOf("Upcoming" to 1L))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, tabs.visibility)
        assertEquals(1, tabs.tabCount)
        // Page 1 kept its id, so the same fragment instance stays attached. Page 2's fragment is
        // only detached, and it is still found by its tag.
        assertSame(first, fragment.page(1))
        assertFalse(first.isDetached)
        assertTrue(fragment.page(2).isDetached)
    }
}
