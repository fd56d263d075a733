/*
 * Turns the event-details call state into the audio playlist. The result is cached on the view
 * model's musicList before a Success or Error is forwarded. Unlike most of the other collectors,
 * an incoming Error keeps its own message instead of a localized one.
 */
package com.norrevex.genesisapp.servicePlanning.eventPager

import com.norrevex.fmskit.network.CallState
import com.norrevex.genesisapp.R
import com.norrevex.genesisapp.servicePlanning.ServicePlanningAssignmentResponse
import com.norrevex.genesisapp.servicePlanning.flow.ServiceFlowPlaylistItem
import com.norrevex.genesisapp.utils.getString

import kotlinx.coroutines.flow.FlowCollector

class ServicePlanningEventPagerPlaylistCollector(
    private val viewModel: ServicePlanningEventPagerViewModel,
    private val collector: FlowCollector<CallState<List<ServiceFlowPlaylistItem.ServiceFlowPlaylistDetails>>>,
) : FlowCollector<CallState<ServicePlanningAssignmentResponse.ServicePlanningDetails>> {

    override suspend fun emit(value: CallState<ServicePlanningAssignmentResponse.ServicePlanningDetails>) {
        val callState: CallState<List<ServiceFlowPlaylistItem.ServiceFlowPlaylistDetails>> = when (value) {
            is CallState.Loading -> CallState.Loading
            is CallState.Success -> {
                // Songs are deduplicated by songID, keeping the first occurrence. Every file whose
                // fileType is exactly "audio" then becomes one playlist entry, so a song with one
                // audio file and one other file yields one entry.
                val playlist = value.data.files?.songFiles?.distinctBy {
                    it.songID
                }?.flatMap { songFile ->
                    songFile.files?.filter { it.fileType == "audio" }
                        ?.map { file ->
                            ServiceFlowPlaylistItem.ServiceFlowPlaylistDetails.fromApi(
                                apiValue = songFile,
                                file = file
                            )
                        } ?: emptyList()
                }?.toList() ?: mutableListOf()
                // musicList is overwritten even when the new list is empty, so a playlist from an
                // earlier load does not linger.
                viewModel.musicList = playlist
                if (viewModel.musicList.isNotEmpty()) {
                    CallState.Success(viewModel.musicList)
                } else {
                    CallState.Error(getString(R.string.no_service_flow_playlist_found))
                }
            }

            is CallState.Error -> CallState.Error(value.error)
        }
        collector.emit(callState)
    }
}
