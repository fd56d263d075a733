/*
 * Turns each service-details call state into playlist entries and passes them on to a wrapped
 * collector, which gets null for error, loading or null states.
 */
package com.norrevex.genesisapp.servicePlanning.flow

import com.norrevex.fmskit.network.CallState

import kotlinx.coroutines.flow.FlowCollector

// Maps the audio files of the service flow's song to playlist entries
internal class ServiceFlowPlaylistCollector(
    private val collector: FlowCollector<List<ServiceFlowPlaylistItem.ServiceFlowPlaylistDetails>?>,
) : FlowCollector<CallState<ServiceFlowItem>?> {
    override suspend fun emit(value: CallState<ServiceFlowItem>?) {
        val playlistDetails = when (value) {
            is CallState.Success -> {
                // Only files whose type is exactly "audio" are kept. A missing song or file list
                // gives an empty list rather than null.
                value.data.song?.files
                    ?.filter { it.fileType == "audio" }
                    ?.map { ServiceFlowPlaylistItem.ServiceFlowPlaylistDetails.fromApi(value.data, it) }
                    ?.toMutableList() ?: ArrayList()
            }

            is CallState.Error, is CallState.Loading, null -> {
                null
            }
        }

        collector.emit(playlistDetails)
    }
}
