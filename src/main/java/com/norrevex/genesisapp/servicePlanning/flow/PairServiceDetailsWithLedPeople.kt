/*
 * Bundles a service-details call state and a list of led-by people into one Pair, passing both
 * through unchanged.
 */
package com.norrevex.genesisapp.servicePlanning.flow

import com.norrevex.fmskit.network.CallState
import com.norrevex.genesisapp.servicePlanning.LedByUserListItem

internal suspend fun pairServiceDetailsWithLedPeople(
    serviceDetails: CallState<ServiceFlowItem>,
    ledByUserDetails: List<LedByUserListItem.LedByUserDetails>,
): Pair<CallState<ServiceFlowItem>, List<LedByUserListItem.LedByUserDetails>> =
    serviceDetails to ledByUserDetails
