/*
 * Reduces a possibly null service-details call state to its data, giving null unless the call has
 * succeeded.
 */
package com.norrevex.genesisapp.servicePlanning.flow

import com.norrevex.fmskit.network.CallState

internal suspend fun selectServiceFlowItem(
    state: CallState<ServiceFlowItem>?
): ServiceFlowItem? {
    return when (state) {
        is CallState.Success -> {
            state.data
        }

        is CallState.Error,
        is CallState.Loading,
        null -> {
            null
        }
    }
}
