/*
 * Decides whether the playlist button shows, once both the service-flow load and the playlist load
 * have settled.
 */
package com.norrevex.genesisapp.servicePlanning.eventPager

import com.norrevex.fmskit.network.CallState
import com.norrevex.genesisapp.features.FeatureFlag
import com.norrevex.genesisapp.features.RuntimeBehavior
import com.norrevex.genesisapp.servicePlanning.flow.ServiceFlowListItem
import com.norrevex.genesisapp.servicePlanning.flow.ServiceFlowPlaylistItem

internal suspend fun playlistButtonIsVisible(
    flow: CallState<List<ServiceFlowListItem>>,
    playlist: CallState<List<ServiceFlowPlaylistItem.ServiceFlowPlaylistDetails>>
) = when {
    // Gives null while either call is loading or has failed. Otherwise it is true only if both
    // lists are non-empty and the SERVICE_PLANNING_PLAYLIST flag is on.
    flow is CallState.Success && playlist is CallState.Success ->
        flow.data.isNotEmpty() &&
                playlist.data.isNotEmpty() &&
                RuntimeBehavior.isFeatureEnabled(FeatureFlag.SERVICE_PLANNING_PLAYLIST)

    else -> null
}
