/*
 * Shows one event's service flow items in a list, fed by the activity-scoped pager view model. The
 * fragment collects that model's selectedServiceFlowList state and shows a loading, success or
 * error view for it. It also shows or hides a playlist button from a second flow. Item taps and
 * the button hand navigation to the host ServicePlanningEventActivity, and item taps do so only
 * when the details feature flag is on.
 */
package com.norrevex.genesisapp.servicePlanning.flow

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import com.norrevex.fmskit.network.CallState
import com.norrevex.genesisapp.databinding.FragmentServiceFlowListBinding
import com.norrevex.genesisapp.features.FeatureFlag
import com.norrevex.genesisapp.features.RuntimeBehavior
import com.norrevex.genesisapp.servicePlanning.ServicePlanningListItem
import com.norrevex.genesisapp.servicePlanning.eventPager.ServicePlanningEventActivity
import com.norrevex.genesisapp.servicePlanning.eventPager.ServicePlanningEventPagerViewModel
import com.norrevex.genesisapp.shared.GenesisBaseFragment
import com.norrevex.genesisapp.utils.LifecycleUtils

class ServiceFlowListFragment : GenesisBaseFragment() {

    private var binding: FragmentServiceFlowListBinding? = null
    /**
     * Scoped to the activity, so this fragment shares event and list state with the pager and its
     * other sub-fragments.
     */
    private val viewmodel by activityViewModels<ServicePlanningEventPagerViewModel>()

    // region UI
    companion object {
        fun newInstance(event: ServicePlanningListItem.Event) = ServiceFlowListFragment().apply {
            arguments = Bundle().apply {
                putParcelable("event", event)
            }
        }

    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentServiceFlowListBinding.inflate(inflater, container, false)
        // Not null here, because binding was assigned just above.
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding?.run {
            rvServiceFlowList.adapter = adapter
            // Assumes the host activity is ServicePlanningEventActivity, since the cast would fail
            // otherwise.
            btnPlaylist.setOnClickListener {
                (activity as ServicePlanningEventActivity).setServiceFlowPlaylistSubFragment()
            }
        }
        setObservers()
    }

    val clickTypeItemListener: ((ServiceFlowListItem.ServiceFlowDetails) -> Unit) =
        { serviceFlowDetails ->
            if(RuntimeBehavior.isFeatureEnabled(FeatureFlag.SERVICE_FLOW_DETAILS_SCREEN)) {
                // Falls back to an empty date when the pager has no current event yet.
                val eventDate =
                    viewmodel.currentEvent.value?.dateWithYear ?: ""
                (activity as ServicePlanningEventActivity)
                    .setServiceFlowDetailsSubFragment(eventDate, serviceFlowDetails)
            }
        }

    /**
     * Declared after clickTypeItemListener because Kotlin initializes properties in declaration
     * order, so the listener must already exist when the adapter is built.
     */
    private val adapter = ServiceFlowAdapter(clickTypeItemListener)

    private fun setObservers() {
        LifecycleUtils.collectLatestOnCreate(
            viewLifecycleOwner,
            viewmodel.selectedServiceFlowList
        ) { state ->
            when (state) {
                is CallState.Loading -> {
                    // Loading hides both views: toggleEmptyState(false) shows txtEmptyView, then
                    // the next line hides it again, and the list is cleared.
                    toggleEmptyState(false)
                    binding?.txtEmptyView?.visibility = View.GONE
                    adapter.setServicePlanningEventItemList(listOf())
                }
                is CallState.Success -> {
                    adapter.setServicePlanningEventItemList(state.data)
                    // An empty result hides the list and shows txtEmptyView with whatever text it
                    // currently holds.
                    toggleEmptyState(state.data.isNotEmpty())
                }
                is CallState.Error -> {
                    toggleEmptyState(false)
                    binding?.run {
                        txtEmptyView.text = state.error
                        txtEmptyView.visibility = View.VISIBLE
                    }
                }
            }
        }

        LifecycleUtils.collectLatestOnCreate(
            viewmodel.playlistButtonIsVisible,
            this.viewLifecycleOwner
        ) { isVisible ->
            binding?.run {
                // Comparing with true makes both null and false hide the button.
                btnPlaylist.visibility = if(isVisible ==true) View.VISIBLE else View.GONE
            }

        }
    }

    /**
     * true shows the list and hides the empty view, and false does the reverse, so only one of
     * them is ever visible.
     */
    private fun toggleEmptyState(shouldShowList: Boolean) {
        binding?.run {
            rvServiceFlowList.visibility = if (shouldShowList) View.VISIBLE else View.GONE
            txtEmptyView.visibility = if (!shouldShowList) View.VISIBLE else View.GONE
        }
    }
    // endregion

}
