/*
 * Converts the event-details call state into a single Event item for the pager. On success it also
 * stores the built event on the view model's currentEvent.
 */
package com.norrevex.genesisapp.servicePlanning.eventPager

import com.norrevex.fmskit.network.CallState
import com.norrevex.genesisapp.R
import com.norrevex.genesisapp.servicePlanning.ServicePlanningAssignmentResponse
import com.norrevex.genesisapp.servicePlanning.ServicePlanningListItem
import com.norrevex.genesisapp.utils.getString

import kotlinx.coroutines.flow.FlowCollector

class ServicePlanningEventPagerEventCollector(
    private val viewModel: ServicePlanningEventPagerViewModel,
    private val collector: FlowCollector<CallState<ServicePlanningListItem.Event>>,
) : FlowCollector<CallState<ServicePlanningAssignmentResponse.ServicePlanningDetails>> {
    override suspend fun emit(value: CallState<ServicePlanningAssignmentResponse.ServicePlanningDetails>) {
        val callState: CallState<ServicePlanningListItem.Event> = when (value) {
            is CallState.Loading -> CallState.Loading
            is CallState.Error -> CallState.Error(getString(R.string.fetching_api_error))
            is CallState.Success -> {
                // The same instance is stored on the view model and then emitted. currentEvent is
                // set before the downstream collector receives the Success.
                val event = ServicePlanningListItem.Event.fromApi(details = value.data, fetchTimes = true)
                // Set Current event
                viewModel.currentEvent.value = event
                CallState.Success(event)
            }
        }
        collector.emit(callState)
    }
}
