/*
 * Turns the event-details call state into the assignment rows the pager shows. Loading passes
 * through unchanged, and an error becomes a localized message. A successful response becomes
 * team-grouped rows. Each incoming state leads to exactly one emission to the wrapped collector.
 */
package com.norrevex.genesisapp.servicePlanning.eventPager

import com.norrevex.fmskit.network.CallState
import com.norrevex.genesisapp.R
import com.norrevex.genesisapp.servicePlanning.ServicePlanningAssignmentResponse
import com.norrevex.genesisapp.servicePlanning.ServicePlanningListItem
import com.norrevex.genesisapp.utils.getString

import kotlinx.coroutines.flow.FlowCollector

class ServicePlanningEventPagerAssignmentsCollector(
    private val collector: FlowCollector<CallState<List<ServicePlanningListItem>>>,
) : FlowCollector<CallState<ServicePlanningAssignmentResponse.ServicePlanningDetails>> {

    override suspend fun emit(
        value: CallState<ServicePlanningAssignmentResponse.ServicePlanningDetails>,
    ) {
        val callState =
            when (value) {
                is CallState.Loading -> CallState.Loading
                is CallState.Error -> {
                    CallState.Error(getString(R.string.getAssignmentListError))
                }

                is CallState.Success -> {
                    // Assignments with an empty team name or an unsupported status are dropped.
                    // The rest are grouped by team, and toSortedMap orders the teams by natural
                    // string order. Each group is preceded by a Header row, so teams B then A
                    // become Header(A), the A rows, Header(B), the B rows.
                    val assignmentList = value.data.event?.assignments?.let {
                        it.map { assignment ->
                            ServicePlanningListItem.UserDetails.fromApi(
                                assignment,
                            )
                        }.filter { details ->
                            details.teamName.isNotEmpty() &&
                                    details.status.isStatusSupported()
                        }.groupBy { it.teamName }.toSortedMap().flatMap { (teamName, teamAssignments) ->
                            listOf(ServicePlanningListItem.Header(null, teamName, 0, false)) + teamAssignments
                        }
                    } ?: emptyList()
                    // A missing event, missing assignments, or every row filtered out all end as
                    // an Error with the no-assignments message, so downstream never sees an empty
                    // Success.
                    if (assignmentList.isNotEmpty()) {
                        CallState.Success(assignmentList)
                    } else {
                        CallState.Error(getString(R.string.str_no_assignment_list))
                    }
                }
            }
        collector.emit(callState)
    }
}
