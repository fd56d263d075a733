/*
 * Turns each service-details call state into the people and roles who lead it, and passes the
 * result on to a wrapped collector. A success builds entries from three kinds of association.
 * Error, loading and null states all pass null on, not an empty list.
 */
package com.norrevex.genesisapp.servicePlanning.flow

import com.norrevex.fmskit.network.CallState
import com.norrevex.genesisapp.servicePlanning.LedByUserListItem

import kotlinx.coroutines.flow.FlowCollector

internal class ServiceFlowLedByUserCollector(
    private val collector: FlowCollector<List<LedByUserListItem.LedByUserDetails>?>,
) : FlowCollector<CallState<ServiceFlowItem>?> {
    override suspend fun emit(value: CallState<ServiceFlowItem>?) {
        // After the when, entries with id -1 are dropped. Duplicates by id keep only the first, so
        // a direct user wins over the same person reached through an assignment.
        val ledByUserDetails = when (value) {
            is CallState.Success -> {
                // The order is direct users, then event-assignment users carrying the
                // association's note, then roles on associations with no direct user. Missing
                // associations give an empty list.
                value.data.associations
                    ?.filter { it.user != null }
                    ?.map { LedByUserListItem.LedByUserDetails.fromApi(it) }?.toList().orEmpty() +
                        value.data.associations
                            ?.filter { it.eventAssignment?.user != null }
                            ?.map {
                                LedByUserListItem.LedByUserDetails.fromApi(
                                    it.eventAssignment?.user,
                                    it.note
                                )
                            }?.toList().orEmpty() +
                        value.data.associations
                            ?.filter { it.role != null && it.user == null }
                            ?.map { LedByUserListItem.LedByUserDetails.fromApi(it.role, it.note) }
                            ?.toList().orEmpty()
            }

            is CallState.Error, is CallState.Loading, null -> {
                // Show nothing
                null
            }
        }?.filter { it.id != -1L }?.distinctBy { it.id }

        collector.emit(ledByUserDetails)
    }
}
