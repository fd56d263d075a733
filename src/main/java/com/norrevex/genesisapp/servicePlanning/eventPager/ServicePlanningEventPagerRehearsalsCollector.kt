/*
 * Maps the event-details call state to rehearsal rows for the pager. Loading passes through, and
 * failures get a rehearsal-specific localized message.
 */
package com.norrevex.genesisapp.servicePlanning.eventPager

import com.norrevex.fmskit.network.CallState
import com.norrevex.genesisapp.R
import com.norrevex.genesisapp.servicePlanning.ServicePlanningAssignmentResponse
import com.norrevex.genesisapp.servicePlanning.ServicePlanningListItem
import com.norrevex.genesisapp.utils.getString

import kotlinx.coroutines.flow.FlowCollector

class ServicePlanningEventPagerRehearsalsCollector(
    private val collector: FlowCollector<CallState<List<ServicePlanningListItem.Rehearsals>>>,
) : FlowCollector<CallState<ServicePlanningAssignmentResponse.ServicePlanningDetails>> {
    override suspend fun emit(value: CallState<ServicePlanningAssignmentResponse.ServicePlanningDetails>) {
        val callState: CallState<List<ServicePlanningListItem.Rehearsals>> = when (value) {
            is CallState.Loading -> CallState.Loading
            is CallState.Error -> CallState.Error(getString(R.string.str_rehearsal_list_api_error))
            is CallState.Success -> {
                // This is null when the response has no rehearsals field. Otherwise each rehearsal
                // becomes one row, in the order received.
                val rehearsalsList: MutableList<ServicePlanningListItem.Rehearsals>? =
                    value.data.rehearsals?.map { ServicePlanningListItem.Rehearsals.fromApi(it) }?.toMutableList()
                // A missing list and an empty list are both reported as an Error with the
                // no-rehearsals message. Downstream therefore only sees a Success that holds at
                // least one row.
                if (rehearsalsList != null && rehearsalsList.isNotEmpty()) {
                    CallState.Success(rehearsalsList)
                } else {
                    CallState.Error(getString(R.string.str_no_rehearsal_list))
                }
            }
        }
        collector.emit(callState)
    }
}
