/*
 * Runs a tabbed pager from the view model it shares with its host activity. Swipe-to-refresh asks
 * that view model to reload the tabs, and its refreshing value drives the spinner. Each non-empty
 * tab list rebuilds the pager adapter with one screen fragment, title and id per tab. When a page
 * is selected, the matching tab is written back to currentTab. All observers are bound to
 * viewLifecycleOwner, so they stop when the view is destroyed.
 */
package com.norrevex.genesisapp.servicePlanning.myAvailability

import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.norrevex.genesisapp.R
import com.norrevex.genesisapp.shared.TabbedFormsFragment

class MyAvailabilityTabFragment : TabbedFormsFragment() {

    companion object {
        fun newInstance() : MyAvailabilityTabFragment {
            return MyAvailabilityTabFragment()
        }
    }

    /**
     * activityViewModels gives every fragment of the same activity one shared instance, so the
     * page-change writes below reach any other observer of currentTab.
     */
    private val viewmodel: MyAvailabilityViewModel by activityViewModels()
    override fun setupFragments() {}

    override fun onResumedAndNotHidden() {
        super.onResumedAndNotHidden()
        // A null tab list counts as zero tabs, and the tab strip appears only for two or more
        // tabs; refreshTabs publishes just BLOCKED, so showTabs is false.
        viewmodel.configToolbarAndTab(showToolbar = true, showTabs = (viewmodel.tabsToShow.value?.size ?: 0) > 1)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val refreshView = view.findViewById<SwipeRefreshLayout>(R.id.tabsRefresh)
        refreshView.isEnabled = true
        refreshView.setOnRefreshListener {
            viewmodel.refreshTabs()
        }
        viewmodel.refreshing.observe(viewLifecycleOwner, {
            refreshView.isRefreshing = it
        })
        viewmodel.tabsToShow.observe(viewLifecycleOwner, { tabsToShow ->
            if (tabsToShow.isEmpty()) return@observe

            val fragments = tabsToShow.map { MyAvailabilityScreenFragment.newInstance(it) }
            val titles = tabsToShow.map { it.title }
            // Fragments, titles and ids are all mapped from the same list in the same order, so
            // index i names the same tab in each of them.
            val ids: List<Long> = tabsToShow.map { it.fragmentId() }
            mPagerAdapter.setFragments(fragments)
            mPagerAdapter.setFragmentNames(titles)
            mPagerAdapter.setFragmentIds(ids)
            mPagerAdapter.notifyDataSetChanged()
        })

        mViewPager.addOnPageChangeListener(object: ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                //noop
            }

            override fun onPageSelected(position: Int) {
                // getOrNull drops positions past the end of the list, and the elvis operator drops
                // a list that has not been set yet.
                val selectedTab = viewmodel.tabsToShow.value?.getOrNull(position) ?: return
                viewmodel.currentTab.value = selectedTab
            }

            override fun onPageScrollStateChanged(state: Int) {
                //noop
            }
        })
    }
}
