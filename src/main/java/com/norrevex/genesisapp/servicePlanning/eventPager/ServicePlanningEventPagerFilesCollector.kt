/*
 * Builds the flat list for the files tab from the event details. The list has a song-files section
 * and an event-files section. Each section starts with a CategoryHeader and falls back to an
 * EmptyCategory row when it has nothing to show. Loading passes through and errors map to a
 * generic localized message. A successful response is always emitted as Success, even when both
 * sections are empty.
 */
package com.norrevex.genesisapp.servicePlanning.eventPager

import com.norrevex.fmskit.network.CallState
import com.norrevex.genesisapp.R
import com.norrevex.genesisapp.servicePlanning.ServicePlanningAssignmentResponse
import com.norrevex.genesisapp.servicePlanning.files.ServicePlanningFilesListItem
import com.norrevex.genesisapp.utils.getString

import kotlinx.coroutines.flow.FlowCollector

class ServicePlanningEventPagerFilesCollector(
    private val collector: FlowCollector<CallState<List<ServicePlanningFilesListItem>>>,
) : FlowCollector<CallState<ServicePlanningAssignmentResponse.ServicePlanningDetails>> {
    override suspend fun emit(value: CallState<ServicePlanningAssignmentResponse.ServicePlanningDetails>) {
        val callState: CallState<List<ServicePlanningFilesListItem>> = when (value) {
            is CallState.Loading -> CallState.Loading
            is CallState.Error -> CallState.Error(getString(R.string.oops_something_went_wrong))
            is CallState.Success -> {
                // Rows are added in display order, so each header must be added before the rows of
                // its section.
                val filesList: MutableList<ServicePlanningFilesListItem> = mutableListOf()

                // Events Song Files
                filesList.add(
                    ServicePlanningFilesListItem.CategoryHeader(fileTypeTitle = getString(R.string.event_song_files)),
                )
                // This list only decides whether the song section counts as empty. A song with a
                // null or empty file list adds nothing here and gets no SongName row.
                val eventSongFilesList: MutableList<ServicePlanningAssignmentResponse.ServicePlanningDetails.Files.File> =
                    mutableListOf()
                value.data.files?.songFiles?.forEach { songFile ->
                    val fileMediaNameList = songFile.files
                    if (!fileMediaNameList.isNullOrEmpty()) {
                        // For Event Song Files
                        eventSongFilesList.addAll(fileMediaNameList)
                        // Each song with files adds a SongName row, followed by one File row per
                        // media file. The song itself is passed to File.fromApi.
                        filesList.add(ServicePlanningFilesListItem.SongName.fromApi(songFile))
                        fileMediaNameList.forEach { mediaFile ->
                            filesList.add(
                                ServicePlanningFilesListItem.File.fromApi(
                                    songFile,
                                    fileData = mediaFile,
                                )
                            )
                        }
                    }
                }
                // For example, two songs whose file lists are both empty leave this list empty.
                // The song section then shows only its header and the empty hint.
                if (eventSongFilesList.isEmpty()) {
                    filesList.add(
                        ServicePlanningFilesListItem.EmptyCategory(emptyTextHint = getString(R.string.you_have_no_event_song_files)),
                    )
                }

                // Event Files
                filesList.add(
                    ServicePlanningFilesListItem.CategoryHeader(fileTypeTitle = getString(R.string.event_files)),
                )
                // Event files belong to no song, so null is passed in place of the song.
                value.data.files?.eventFiles?.forEach { mediaFile ->
                    filesList.add(
                        ServicePlanningFilesListItem.File.fromApi(
                            null,
                            fileData = mediaFile,
                        ),
                    )
                }
                // This checks the source data, not the rows already added. A null files block and
                // a null eventFiles field both count as empty.
                if (value.data.files?.eventFiles.isNullOrEmpty()) {
                    filesList.add(
                        ServicePlanningFilesListItem
                            .EmptyCategory(emptyTextHint = getString(R.string.you_have_no_event_files)),
                    )
                }

                CallState.Success(filesList)
            }
        }
        collector.emit(callState)
    }
}
