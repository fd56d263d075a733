/*
 * Shows the assignments of one service planning event, with a team filter chosen through a shared
 * bottom sheet selector. The event comes in as a parcelable argument when the fragment is created
 * and is written back when state is saved. Once the view exists, the fragment attaches the
 * adapter, resets the last filter and collects three view model streams. The selected assignment
 * list fills the list or shows an empty or error message. The filtered list replaces the items and
 * the button label. The team list applies an all-teams filter and feeds the bottom sheet. A pick
 * from the sheet is stored as the last filter and applied. Both view models are activity-scoped,
 * so this state is shared across the activity.
 */
package com.norrevex.genesisapp.servicePlanning

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.activityViewModels
import com.norrevex.fmskit.list.BottomSheetSelectorFragment
import com.norrevex.fmskit.list.BottomSheetSelectorItem
import com.norrevex.fmskit.list.BottomSheetSelectorViewModel
import com.norrevex.fmskit.network.CallState
import com.norrevex.genesisapp.R
import com.norrevex.genesisapp.databinding.FragmentServicePlanningAssignmentDetailsListBinding
import com.norrevex.genesisapp.servicePlanning.eventPager.ServicePlanningEventPagerViewModel
import com.norrevex.genesisapp.shared.GenesisBaseFragment
import com.norrevex.genesisapp.utils.LifecycleUtils

class ServicePlanningAssignmentUserListFragment : GenesisBaseFragment() {

    companion object {
        const val EVENT_DETAILS = "EVENT_DETAILS"
        /**
         * Packs the event under EVENT_DETAILS so that onCreate can read it back.
         */
        fun newInstance(event: ServicePlanningListItem.Event): ServicePlanningAssignmentUserListFragment {
            val fragment = ServicePlanningAssignmentUserListFragment()
            val args = Bundle()
            args.putParcelable(EVENT_DETAILS, event)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Activity-scoped, so the lists and the last filter outlive this fragment's view and are
     * shared with other fragments of the same activity.
     */
    private val viewmodel: ServicePlanningEventPagerViewModel by activityViewModels()
    private val bottomSheetViewmodel: BottomSheetSelectorViewModel by activityViewModels()

    /**
     * Cleared in onDestroyView so no views are held after they are destroyed; every use is a safe
     * call, so updates are skipped when there is no view.
     */
    private var binding: FragmentServicePlanningAssignmentDetailsListBinding? = null

    private var event: ServicePlanningListItem.Event? = null

    // List item adapter
    private val adapter by lazy {
        EventListAdapter()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (arguments ?: savedInstanceState)?.let { data ->
            event = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                data.getParcelable(
                    EVENT_DETAILS,
                    ServicePlanningListItem.Event::class.java
                )
            } else {
                @Suppress("DEPRECATION")
                data.getParcelable(EVENT_DETAILS) as? ServicePlanningListItem.Event
            }
        }
    }


    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saving the event keeps it readable from savedInstanceState when no arguments are present
        // on restore.
        outState.putParcelable(EVENT_DETAILS, event)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        binding = FragmentServicePlanningAssignmentDetailsListBinding.inflate(inflater, container, false)
        return binding?.root
    }


    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding?.rvUserList?.adapter = adapter
        // Clears the remembered filter each time the view is created, so the team list marks no
        // team until a pick is stored.
        viewmodel.setLastFilterSelectedItem("")
        binding?.spSelectTeam?.text = getString(R.string.str_select_team)
        binding?.spSelectTeam?.setOnClickListener {
            // The sheet is created empty; its items and title come from bottomSheetViewmodel,
            // which the teamList collector fills.
            val bottomSheetSelectorFragment = BottomSheetSelectorFragment<String>()
            bottomSheetSelectorFragment.show(parentFragmentManager, "bottomSheetSelector")
        }
        setObservers()
    }

    private fun setObservers() {
        // Handle loading and setting of service planning assignment list
        LifecycleUtils.collectLatestOnCreate(viewLifecycleOwner, viewmodel.selectedAssignmentList) {
            when (it) {
                is CallState.Loading -> {}
                is CallState.Success -> {
                    // An empty success hides the list group and shows the no-assignment text. A
                    // non-empty success shows the list and replaces the adapter's items. An empty
                    // result leaves the old items in the adapter, but hidden.
                    toggleEmptyState(it.data.isEmpty())
                    binding?.txtEmptyView?.text = getString(R.string.str_no_assignment_list)
                    if (it.data.isNotEmpty()) {
                        adapter.setServicePlanningEventItemList(it.data)
                    }
                }
                is CallState.Error -> {
                    toggleEmptyState(true)
                    // The error text replaces the empty view's message until a later result.
                    binding?.txtEmptyView?.text = it.error
                }
            }
        }

        // Handle loading and setting of service planning assignment list after team filter is applied
        LifecycleUtils.collectLatestOnCreate(viewLifecycleOwner, viewmodel.filterAssignmentList) {
            when (it) {
                is CallState.Success -> {
                    // In the pair, first is the label for the team button and second is the items.
                    // Non-success states are ignored, so both keep their last values.
                    binding?.spSelectTeam?.text = it.data.first
                    adapter.setServicePlanningEventItemList(it.data.second)
                }

                else -> {}
            }
        }

        // Setting user team
        LifecycleUtils.collectLatestOnCreate(viewLifecycleOwner, viewmodel.teamList) { teams ->
            viewmodel.onFilterApply(getString(R.string.allTeams))
            // Only the team equal to lastFilterSelectedItem is marked as selected, and the filter
            // has just been reset to all teams.
            val bottomSheetData = teams.map { item ->
                BottomSheetSelectorItem(
                    item,
                    item == viewmodel.lastFilterSelectedItem,
                    null,
                    null,
                    true
                )
            }
            bottomSheetViewmodel.initialize(
                bottomSheetData,
                getString(R.string.str_select_team),
                false,
                false
            )
        }


        // Bottom sheet selector item selected
        bottomSheetViewmodel.itemSelectedEvent.observe(viewLifecycleOwner) {
            // Storing the name before applying it lets a later team list emission mark this team
            // as selected.
            viewmodel.setLastFilterSelectedItem(it.name)
            viewmodel.onFilterApply(it.name)
        }
    }

    // Method to manage visibility of empty view and list of assignments
    private fun toggleEmptyState(showEmptyView: Boolean) {
        binding?.apply {
            // Exactly one of the list group and the empty text is visible at a time.
            grpShowDataOnScreen.isVisible = !showEmptyView
            txtEmptyView.isVisible = showEmptyView
        }
    }
}
