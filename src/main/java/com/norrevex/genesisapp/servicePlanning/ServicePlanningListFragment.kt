/*
 * Shows one tab of the schedule. It reads its Tab from arguments in onCreate and observes that
 * tab's list in the ServicePlanningViewModel owned by its parent fragment. Results go to
 * EventListAdapter, or to the empty/error text when there is nothing to list. A tapped event opens
 * ServicePlanningEventActivity with all events of the current list. The companion flag
 * refreshOnResume makes the next list to resume reload every tab once.
 */
package com.norrevex.genesisapp.servicePlanning

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import com.norrevex.fmskit.network.CallState
import com.norrevex.genesisapp.R
import com.norrevex.genesisapp.databinding.FragmentServicePlanningListBinding
import com.norrevex.genesisapp.servicePlanning.eventPager.ServicePlanningEventActivity
import com.norrevex.genesisapp.shared.GenesisBaseFragment

/** One tab of the schedule: the tab's list from the [ServicePlanningTabsFragment]'s view model; a tap opens the event. */
class ServicePlanningListFragment : GenesisBaseFragment() {

    /**
     * Owned by the parent fragment, so all tab fragments under one parent share a single view
     * model and one refreshTabs reloads them all; requireParentFragment throws if this fragment
     * has no parent.
     */
    private val viewmodel: ServicePlanningViewModel by viewModels({ requireParentFragment() })
    /**
     * Null outside the view's lifetime; it is cleared in onDestroyView.
     */
    private var binding: FragmentServicePlanningListBinding? = null
    private lateinit var tab: ServicePlanningViewModel.Tab
    /**
     * Created once per fragment, so it keeps its items while the view is destroyed and recreated,
     * and it is attached again to each new RecyclerView.
     */
    private val adapter = EventListAdapter { event -> openEvent(event) }

    companion object {
        private const val TAB = "tab"

        /** Set when an assignment changed elsewhere: the next list to resume reloads the tabs. */
        var refreshOnResume = false

        fun newInstance(tab: ServicePlanningViewModel.Tab) = ServicePlanningListFragment().apply {
            arguments = Bundle().apply { putSerializable(TAB, tab) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read in onCreate so tab is set before onViewCreated uses it; the lateinit throws if it
        // is read earlier.
        @Suppress("DEPRECATION")
        tab = requireArguments().getSerializable(TAB) as ServicePlanningViewModel.Tab
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentServicePlanningListBinding.inflate(inflater, container, false)
        binding!!.rvEventList.adapter = adapter
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewmodel.list(tab).observe(viewLifecycleOwner) { state ->
            val binding = binding ?: return@observe
            when (state) {
                is CallState.Loading -> {}
                is CallState.Success -> {
                    adapter.setServicePlanningEventItemList(state.data)
                    // The text is reset here because an earlier Error may have replaced it with
                    // the error message.
                    binding.txtEmptyView.setText(R.string.service_planning_no_events)
                    // An empty success shows the no-events text instead of the list.
                    showList(state.data.isNotEmpty())
                }
                is CallState.Error -> {
                    binding.txtEmptyView.text = state.error
                    showList(false)
                }
            }
        }
    }

    override fun onResumedAndNotHidden() {
        super.onResumedAndNotHidden()
        // Cleared before reloading, so only the first list to resume reloads; refreshTabs covers
        // every tab, so the others need not repeat it.
        if (refreshOnResume) {
            refreshOnResume = false
            viewmodel.refreshTabs()
        }
    }

    override fun onDestroyView() {
        // Dropped so the destroyed view is not kept while the fragment itself lives on, for
        // example on the back stack.
        binding = null
        super.onDestroyView()
    }

    private fun showList(show: Boolean) {
        binding?.apply {
            rvEventList.isVisible = show
            txtEmptyView.isVisible = !show
        }
    }

    private fun openEvent(event: ServicePlanningListItem.Event) {
        // Header rows are filtered out, and the events keep their list order for the event screen.
        val events = adapter.items.filterIsInstance<ServicePlanningListItem.Event>()
        ServicePlanningEventActivity.start(requireContext(), event, ArrayList(events))
    }
}
