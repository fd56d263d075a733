package com.norrevex.genesisapp.shared

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.norrevex.genesisapp.R

/**
 * Pages in a [ViewPager] under a tab strip, inside a [SwipeRefreshLayout] ([R.id.tabsRefresh], off until a subclass
 * turns it on). Subclasses fill [mPagerAdapter] (fragments, their tab names and stable ids, then
 * `notifyDataSetChanged()`) from [setupFragments] or later, and show the strip with [showTabs] when there is a choice.
 */
abstract class TabbedFormsFragment : GenesisBaseFragment() {

    protected val signInActivityRequestCode = 9001
    protected val signUpActivityRequestCode = 9002
    protected val showProfileActivityRequestCode = 9003

    protected lateinit var mViewPager: ViewPager
    protected lateinit var mPagerAdapter: TabsPagerAdapter
    private lateinit var tabLayout: TabLayout

    /** Fills [mPagerAdapter]; called once the view exists. */
    abstract fun setupFragments()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_tabbed_forms, container, false)
        view.findViewById<SwipeRefreshLayout>(R.id.tabsRefresh).isEnabled = false
        tabLayout = view.findViewById(R.id.tabLayout)
        mViewPager = view.findViewById(R.id.viewPager)
        mPagerAdapter = TabsPagerAdapter(childFragmentManager)
        mViewPager.adapter = mPagerAdapter
        tabLayout.setupWithViewPager(mViewPager)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupFragments()
    }

    fun showTabs() {
        tabLayout.visibility = View.VISIBLE
    }

    fun hideTabs() {
        tabLayout.visibility = View.GONE
    }

    /** Shows or hides the host activity's toolbar, and this fragment's tab strip. */
    fun configureToolbar(showToolbar: Boolean, showTabs: Boolean) {
        (activity as? AppCompatActivity)?.supportActionBar?.let { if (showToolbar) it.show() else it.hide() }
        if (view == null) return
        if (showTabs) showTabs() else hideTabs()
    }

    /**
     * Pages with stable ids: after new lists and `notifyDataSetChanged()`, a page whose id was shown before keeps
     * its fragment (found by the id), the others are made from the new list.
     */
    class TabsPagerAdapter(manager: FragmentManager) :
        FragmentPagerAdapter(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        private var fragments: List<Fragment> = emptyList()
        private var names: List<String> = emptyList()
        private var ids: List<Long> = emptyList()

        fun setFragments(fragments: List<Fragment>) {
            this.fragments = fragments
        }

        fun setFragmentNames(names: List<String>) {
            this.names = names
        }

        fun setFragmentIds(ids: List<Long>) {
            this.ids = ids
        }

        override fun getCount() = fragments.size

        override fun getItem(position: Int) = fragments[position]

        override fun getItemId(position: Int) = ids.getOrElse(position) { position.toLong() }

        override fun getPageTitle(position: Int): CharSequence? = names.getOrNull(position)

        // Every page is placed again on a change, so a new list in another order or length shows as given.
        override fun getItemPosition(item: Any) = PagerAdapter.POSITION_NONE
    }
}
