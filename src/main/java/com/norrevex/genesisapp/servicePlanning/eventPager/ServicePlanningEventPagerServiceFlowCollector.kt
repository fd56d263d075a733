/*
 * Produces the service-flow list for the pager from the event-details call state. Each flow entry
 * becomes either a section header, when its activity is marked as a divider, or a detail row. A
 * synthetic start-of-service header is then inserted. A failed call and an empty flow both map to
 * the same no-flow error message.
 */
package com.norrevex.genesisapp.servicePlanning.eventPager

import com.norrevex.fmskit.network.CallState
import com.norrevex.genesisapp.R
import com.norrevex.genesisapp.servicePlanning.ServicePlanningAssignmentResponse
import com.norrevex.genesisapp.servicePlanning.flow.ServiceFlowListItem
import com.norrevex.genesisapp.utils.getString

import kotlinx.coroutines.flow.FlowCollector

class ServicePlanningEventPagerServiceFlowCollector(
    private val collector: FlowCollector<CallState<List<ServiceFlowListItem>>>
) : FlowCollector<CallState<ServicePlanningAssignmentResponse.ServicePlanningDetails>> {

    override suspend fun emit(value: CallState<ServicePlanningAssignmentResponse.ServicePlanningDetails>) {
        val callState: CallState<List<ServiceFlowListItem>> = when (value) {
            is CallState.Loading -> CallState.Loading
            is CallState.Success -> {
                val data = value.data
                // A null event or a null serviceFlows field gives an empty list, which later
                // becomes the error state.
                val flowDetails = if (data.event?.serviceFlows == null) {
                    emptyList()
                } else {
                    data.event.serviceFlows.map { flowItem ->
                        if (flowItem.activity?.is_divider == true) {
                            ServiceFlowListItem.FlowElementHeader.fromApi(flowItem)
                        } else {
                            ServiceFlowListItem.ServiceFlowDetails.fromApi(flowItem)
                        }
                    }
                }
                if (flowDetails.isNotEmpty()) {
                    // Position in the full list, so headers before the start item are counted
                    val eventStartsHereItemPosition = flowDetails.indexOfFirst {
                        it is ServiceFlowListItem.ServiceFlowDetails && it.eventStartsHere == true
                    }
                    val newFlowList = flowDetails.toMutableList()

                    // For example, in [H, D1, D2*] where D2 starts the event, the index is 2,
                    // which gives [H, D1, start, D2*]. When no item is marked, the start header is
                    // appended at the end instead.
                    if (eventStartsHereItemPosition != -1) {
                        newFlowList.add(
                            eventStartsHereItemPosition,
                            ServiceFlowListItem.FlowElementHeader.dummyStartServiceHeader()
                        )
                    } else {
                        newFlowList.add(ServiceFlowListItem.FlowElementHeader.dummyStartServiceHeader())
                    }
                    CallState.Success(newFlowList)
                } else {
                    CallState.Error(getString(R.string.str_no_service_flow_list_found))
                }
            }
            is CallState.Error -> CallState.Error(getString(R.string.str_no_service_flow_list_found))
        }
        collector.emit(callState)
    }
}
