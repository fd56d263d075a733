package com.norrevex.genesisapp.servicePlanning.flow

import com.norrevex.fmskit.network.CallState
import com.norrevex.genesisapp.servicePlanning.LedByUserListItem

import kotlinx.coroutines.flow.FlowCollector

internal class ServiceFlowLedByUserCollector<T>(
    private val collector: FlowCollector<List<LedByUserListItem.LedByUserDetails>?>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        @Suppress("UNCHECKED_CAST")
        val ledByUserDetails = when (val state = value as CallState<ServiceFlowItem>?) {
            is CallState.Success -> {
                // Builds three groups in order: direct users, then event-assignment users with the
                // association note, then roles that have no user. distinctBy keeps the first entry
                // per id, so an earlier group wins.
                state.data.associations
                    ?.filter { it.user != null }
                    ?.map { LedByUserListItem.LedByUserDetails.fromApi(it) }?.toList().orEmpty() +
                        state.data.associations
                            ?.filter { it.eventAssignment?.user != null }
                            ?.map {
                                LedByUserListItem.LedByUserDetails.fromApi(
                                    it.eventAssignment?.user,
                                    it.note
                                )
                            }?.toList().orEmpty() +
                        state.data.associations
                            ?.filter { it.role != null && it.user == null }
                            ?.map { LedByUserListItem.LedByUserDetails.fromApi(it.role, it.note) }
                            ?.toList().orEmpty()
            }

            is CallState.Error, is CallState.Loading, null -> {
                // Show nothing
                null
            }
        }?.filter { it.id != -1L }?.distinctBy { it.id }

        // Error, loading or null emits null, while a success with no associations emits an empty
        // list.
        collector.emit(ledByUserDetails)
    }
}
