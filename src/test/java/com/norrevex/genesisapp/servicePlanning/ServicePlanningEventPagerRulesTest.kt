/*
 * Feeds single CallState values for an assignment's details into each collector the event pager's
 * view model uses, and records what each emits. A failure or missing data gives each list its own
 * error message, teams fall back to an empty list, and a song with only a chart yields no
 * playlist. The second test loads the files view model from the stub server and checks the
 * flattened list of song and event files.
 */
package com.norrevex.genesisapp.servicePlanning

import com.norrevex.fmskit.network.CallState
import com.norrevex.genesisapp.R
import com.norrevex.genesisapp.servicePlanning.ServicePlanningAssignmentResponse.ServicePlanningDetails
import com.norrevex.genesisapp.servicePlanning.ServicePlanningAssignmentResponse.ServicePlanningDetails.Event.Assignment
import com.norrevex.genesisapp.servicePlanning.ServicePlanningAssignmentResponse.ServicePlanningDetails.Files
import com.norrevex.genesisapp.servicePlanning.eventPager.ServicePlanningEventPagerEventCollector
import com.norrevex.genesisapp.servicePlanning.eventPager.ServicePlanningEventPagerRehearsalsCollector
import com.norrevex.genesisapp.servicePlanning.eventPager.ServicePlanningEventPagerAssignmentsCollector
import com.norrevex.genesisapp.servicePlanning.eventPager.ServicePlanningEventPagerTeamsCollector
import com.norrevex.genesisapp.servicePlanning.eventPager.ServicePlanningEventPagerFilesCollector
import com.norrevex.genesisapp.servicePlanning.eventPager.ServicePlanningEventPagerServiceFlowCollector
import com.norrevex.genesisapp.servicePlanning.eventPager.ServicePlanningEventPagerPlaylistCollector
import com.norrevex.genesisapp.servicePlanning.eventPager.ServicePlanningEventPagerViewModel
import com.norrevex.genesisapp.servicePlanning.files.ServicePlanningFilesListItem
import com.norrevex.genesisapp.servicePlanning.files.ServicePlanningFilesViewModel
import com.norrevex.genesisapp.utils.getString
import com.norrevex.stubs.StubServerRule
import com.norrevex.stubs.idleUntil
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The steps the event pager's view model maps the assignment through, and the files view model. */
@RunWith(RobolectricTestRunner::class)
class ServicePlanningEventPagerRulesTest {
    @get:Rule
    val stub = StubServerRule()

    /**
     * Keeps every value emitted to it, in order.
     */
    private class Recorder<T> : FlowCollector<T> {
        val values = mutableListOf<T>()
        override suspend fun emit(value: T) {
            values += value
        }
    }

    /**
     * Builds the collector around a fresh recorder, emits one state, and requires exactly one
     * output, since single throws on none or several.
     */
    private fun <T> collect(details: CallState<ServicePlanningDetails>, collector: (Recorder<T>) -> FlowCollector<CallState<ServicePlanningDetails>>): T =
        Recorder<T>().also { runBlocking { collector(it).emit(details) } }.values.single()

    private val failed = CallState.Error("HTTP 500")
    /**
     * Details that set only the assignment and event ids.
     */
    private val bare = CallState.Success(ServicePlanningDetails(assignmentID = 1, event = ServicePlanningDetails.Event(eventId = 2)))

    @Test
    fun aFailedLoadAndAnEventWithoutDataGiveEachListItsMessage() {
        val viewModel = ServicePlanningEventPagerViewModel()
        assertEquals(CallState.Error(getString(R.string.fetching_api_error)), collect(failed) { ServicePlanningEventPagerEventCollector(viewModel, it) })
        // A failed load leaves the current event unset.
        assertNull(viewModel.currentEvent.value)

        assertEquals(CallState.Error(getString(R.string.str_rehearsal_list_api_error)), collect(failed) { ServicePlanningEventPagerRehearsalsCollector(it) })
        // A successful load without rehearsals is an error too, with the "no rehearsal" message.
        assertEquals(CallState.Error(getString(R.string.str_no_rehearsal_list)), collect(bare) { ServicePlanningEventPagerRehearsalsCollector(it) })

        assertEquals(CallState.Error(getString(R.string.getAssignmentListError)), collect(failed) { ServicePlanningEventPagerAssignmentsCollector(it) })
        // Nobody left once the unanswered and the teamless are dropped.
        val unanswered = bare.copy(data = bare.data.copy(event = ServicePlanningDetails.Event(assignments = listOf(
            Assignment(assigneeName = "Priya", teamName = "Vocals", status = -1), Assignment(assigneeName = "Sam", teamName = "", status = 1)
        ))))
        // One assignment has status -1 and the other an empty team name, so both are dropped and
        // the empty-list message is emitted.
        assertEquals(CallState.Error(getString(R.string.str_no_assignment_list)), collect(unanswered) { ServicePlanningEventPagerAssignmentsCollector(it) })

        viewModel.lastFilterSelectedItem = "Band"
        val teams = Recorder<List<String>>()
        // On an error the teams collector emits one empty list and leaves lastFilterSelectedItem
        // unchanged.
        runBlocking { ServicePlanningEventPagerTeamsCollector(viewModel, teams).emit(CallState.Error("no list")) }
        assertEquals(listOf(emptyList<String>()), teams.values)
        assertEquals("Band", viewModel.lastFilterSelectedItem)

        assertEquals(CallState.Error(getString(R.string.oops_something_went_wrong)), collect(failed) { ServicePlanningEventPagerFilesCollector(it) })
        // With no files, each category still gets its header followed by an empty-category hint,
        // song files first.
        assertEquals(
            CallState.Success(listOf(
                ServicePlanningFilesListItem.CategoryHeader(getString(R.string.event_song_files)),
                ServicePlanningFilesListItem.EmptyCategory(getString(R.string.you_have_no_event_song_files)),
                ServicePlanningFilesListItem.CategoryHeader(getString(R.string.event_files)),
                ServicePlanningFilesListItem.EmptyCategory(getString(R.string.you_have_no_event_files))
            )),
            collect(bare) { ServicePlanningEventPagerFilesCollector(it) }
        )

        val noFlow = CallState.Error(getString(R.string.str_no_service_flow_list_found))
        assertEquals(noFlow, collect(failed) { ServicePlanningEventPagerServiceFlowCollector(it) })
        // A failure and a missing flow share the same message.
        assertEquals(noFlow, collect(bare) { ServicePlanningEventPagerServiceFlowCollector(it) })

        // A song with only a chart makes no playlist, and empties the one kept before.
        assertEquals(failed, collect(failed) { ServicePlanningEventPagerPlaylistCollector(viewModel, it) })
        viewModel.musicList = emptyList()
        val chartOnly = bare.copy(data = bare.data.copy(files = Files(songFiles = listOf(
            Files.SongFile(songID = 301, songName = "Morning Light", files = listOf(Files.File(fileType = "chart", fileName = "chords.pdf")))
        ))))
        // The only song file has type "chart", so no playlist is built and musicList stays empty.
        assertEquals(CallState.Error(getString(R.string.no_service_flow_playlist_found)), collect(chartOnly) { ServicePlanningEventPagerPlaylistCollector(viewModel, it) })
        assertEquals(0, viewModel.musicList.size)
    }

    @Test
    fun theFilesViewModelListsAnEventsFilesAndFailsForAnUnknownOne() {
        // A new view model per event id, idled until refreshing turns false, then its current view
        // state.
        fun load(eventId: String) = ServicePlanningFilesViewModel().apply {
            init(eventId)
            idleUntil("the files of event $eventId") { !refreshing.value }
        }.viewState.value

        val items = (load("5003") as CallState.Success).data.listItems
        // Song files come first, each song's name followed by its files, then the event-files
        // header and its files.
        assertEquals(
            listOf("Event song files", "Morning Light", "morning-light.mp3", "morning-light-chords.pdf", "Steady Ground",
                "steady-ground.mp3", "steady-ground.txt", "Event files", "order-of-service.pdf", "announcements.mp4"),
            items.map {
                when (it) {
                    is ServicePlanningFilesListItem.CategoryHeader -> it.fileTypeTitle
                    is ServicePlanningFilesListItem.SongName -> it.name
                    is ServicePlanningFilesListItem.File -> it.fileName
                    is ServicePlanningFilesListItem.EmptyCategory -> it.emptyTextHint
                }
            }
        )
        // items[2] is the first file of the first song, and it carries that song's artist.
        assertEquals("R. Hale", (items[2] as ServicePlanningFilesListItem.File).songInfo?.artist)
        // An event id the stub does not know ends in the generic error.
        assertEquals(CallState.Error(getString(R.string.oops_something_went_wrong)), load("999"))
    }
}
