/*
 * Hosts service-planning tabs in a pager and builds one ServicePlanningListFragment for each tab
 * that ServicePlanningViewModel publishes in tabsToShow. Both swipe-to-refresh and a return from
 * the sign-in, sign-up or profile screens call refreshTabs. The refreshing and errorMessage
 * streams then drive the spinner and the toasts. Selecting a page writes that tab back into
 * currentTab. The pages come from the tabsToShow observer, so setupFragments does nothing.
 */
package com.norrevex.genesisapp.servicePlanning

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.fragment.app.viewModels
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.norrevex.genesisapp.R
import com.norrevex.genesisapp.shared.TabbedFormsFragment

/**
 * A [TabbedFormsFragment] subclass that gets tab configuration from [ServicePlanningViewModel].
 *
 * Use the [ServicePlanningTabsFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class ServicePlanningTabsFragment : TabbedFormsFragment() {

    private var pageId: String? = null
    /**
     * Scoped to this fragment by viewModels(), so the tab state lives and dies with it and is not
     * shared with the activity.
     */
    private val viewmodel: ServicePlanningViewModel by viewModels()

    companion object {
        fun newInstance(pageId: String) = ServicePlanningTabsFragment().apply {
            arguments = Bundle().apply {
                putString("pageId", pageId)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Same precedence as elsewhere: arguments first, saved state only when there are none.
        val bundle = arguments ?: savedInstanceState
        bundle?.let {
            pageId = it.getString("pageId", null)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("pageId", null)
        super.onSaveInstanceState(outState)
    }

    override fun onResumedAndNotHidden() {
        super.onResumedAndNotHidden()
        // The second flag is true only when more than one tab is known; before tabsToShow has a
        // value the count is taken as 0.
        configureToolbar(true, (viewmodel.tabsToShow.value?.size ?: 0) > 1)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each pull starts a refresh, and the spinner is then driven only by viewmodel.refreshing,
        // never cleared here.
        val refreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.tabsRefresh).apply {
            isEnabled = true
            setOnRefreshListener {
                viewmodel.refreshTabs()
            }
        }

        viewmodel.refreshing.observe(viewLifecycleOwner) { isRefreshing ->
            refreshLayout.isRefreshing = isRefreshing
        }

        viewmodel.errorMessage.observe(viewLifecycleOwner) { message ->
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }

        viewmodel.tabsToShow.observe(viewLifecycleOwner) { tabs ->
            if (tabs.isEmpty()) {
                return@observe
            }

            // All three lists are mapped from the same tabs in the same order, so index i holds
            // one tab's fragment, title and id; for example, tabs [A, B] give names [A.title,
            // B.title]. The adapter is notified only after all three are set.
            mPagerAdapter.setFragments(
                tabs.map { ServicePlanningListFragment.newInstance(it) }
            )
            mPagerAdapter.setFragmentNames(
                tabs.map { it.title }
            )
            mPagerAdapter.setFragmentIds(
                tabs.map { it.fragmentId() }
            )
            mPagerAdapter.notifyDataSetChanged()

            // With a single tab the tab strip is hidden; with two or more it is shown.
            if (tabs.size <= 1) {
                hideTabs()
            } else {
                showTabs()
            }
        }

        mViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                // no-op
            }

            override fun onPageSelected(position: Int) {
                // getOrNull skips positions outside the current tab list, leaving currentTab
                // unchanged, for example position 2 when only two tabs exist.
                viewmodel.tabsToShow.value?.getOrNull(position)?.let { tab ->
                    viewmodel.currentTab.value = tab
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
                // no-op
            }

        })
    }

    override fun setupFragments() {
        // no-op
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // resultCode is not checked, so a cancelled return from these screens also refreshes, but
        // only when a pageId is present; super is called in every case.
        if ((requestCode == signInActivityRequestCode)
            || (requestCode == signUpActivityRequestCode)
            || (requestCode == showProfileActivityRequestCode))
        {
            // reload the tabs after returning from sign in, sign up or the profile screen
            if (pageId != null) {
                viewmodel.refreshTabs()
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }
}
