package com.norrevex.genesisapp.servicePlanning.eventPager

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norrevex.fmskit.network.CallState
import com.norrevex.genesisapp.R
import com.norrevex.genesisapp.helpers.Logging
import com.norrevex.genesisapp.servicePlanning.ServicePlanningAssignmentResponse
import com.norrevex.genesisapp.servicePlanning.ServicePlanningAssignmentResponse.ServicePlanningDetails
import com.norrevex.genesisapp.servicePlanning.ServicePlanningListItem
import com.norrevex.genesisapp.servicePlanning.files.ServicePlanningFilesListItem
import com.norrevex.genesisapp.servicePlanning.flow.ServiceFlowListItem
import com.norrevex.genesisapp.servicePlanning.flow.ServiceFlowPlaylistItem.ServiceFlowPlaylistDetails
import com.norrevex.genesisapp.services.MinistryOneService
import com.norrevex.genesisapp.utils.getString
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.stateIn
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The event the pager shows (activity-scoped, shared by the pager and the screens of its menu): loads the
 * assignment from the server and maps it, through its ServicePlanningEventPager…Collector classes, into the
 * event, its rehearsals, assignments (and teams), files, service flow and playlist. Previous / next go through the
 * event list the activity was started with, in date order.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class ServicePlanningEventPagerViewModel : ViewModel() {

    /** The event shown: the one set, then as the server last described it. */
    val currentEvent = MutableStateFlow<ServicePlanningListItem.Event?>(null)

    private var eventList: List<ServicePlanningListItem.Event> = emptyList()
    private val _prevButtonDisabled = MutableLiveData(true)
    private val _nextButtonDisabled = MutableLiveData(true)
    val prevButtonDisabled: LiveData<Boolean> = _prevButtonDisabled
    val nextButtonDisabled: LiveData<Boolean> = _nextButtonDisabled

    private val _refreshing = MutableStateFlow(false)
    val refreshing: StateFlow<Boolean> = _refreshing

    /** The assignment to load, and a count that makes a refresh of the same assignment a new request. */
    private data class Request(val assignmentId: Long, val count: Int)

    private val request = MutableStateFlow<Request?>(null)

    private val assignmentDetails: Flow<CallState<ServicePlanningDetails>> =
        request.filterNotNull().flatMapLatest { load(it.assignmentId) }.shareIn(viewModelScope, SharingStarted.Eagerly, 1)

    val servicePlanningDetailFlow: StateFlow<CallState<ServicePlanningListItem.Event>> =
        flow { assignmentDetails.collect(ServicePlanningEventPagerEventCollector(this@ServicePlanningEventPagerViewModel, this)) }
            .stateIn(viewModelScope, SharingStarted.Eagerly, CallState.Loading)

    val selectedRehearsalsList: StateFlow<CallState<List<ServicePlanningListItem.Rehearsals>>> =
        flow { assignmentDetails.collect(ServicePlanningEventPagerRehearsalsCollector(this)) }
            .stateIn(viewModelScope, SharingStarted.Eagerly, CallState.Loading)

    /** The event's assignments under a header per team. */
    val selectedAssignmentList: StateFlow<CallState<List<ServicePlanningListItem>>> =
        flow { assignmentDetails.collect(ServicePlanningEventPagerAssignmentsCollector(this)) }
            .stateIn(viewModelScope, SharingStarted.Eagerly, CallState.Loading)

    /** "All teams", then the event's teams. */
    val teamList: StateFlow<List<String>> =
        flow { selectedAssignmentList.collect(ServicePlanningEventPagerTeamsCollector(this@ServicePlanningEventPagerViewModel, this)) }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** The team filter last chosen ("" for none yet). */
    var lastFilterSelectedItem: String = ""

    private val teamFilter = MutableStateFlow<String?>(null)

    /** The team filter applied: the filter's label and the assignments it leaves (all of them for "All teams"). */
    val filterAssignmentList: StateFlow<CallState<Pair<String, List<ServicePlanningListItem>>>> =
        combine(selectedAssignmentList, teamFilter.filterNotNull()) { assignments, team ->
            when (assignments) {
                is CallState.Success -> CallState.Success(team to filterByTeam(assignments.data, team))
                is CallState.Error -> assignments
                is CallState.Loading -> CallState.Loading
            }
        }.stateIn(viewModelScope, SharingStarted.Eagerly, CallState.Loading)

    val selectedServiceFileList: StateFlow<CallState<List<ServicePlanningFilesListItem>>> =
        flow { assignmentDetails.collect(ServicePlanningEventPagerFilesCollector(this)) }
            .stateIn(viewModelScope, SharingStarted.Eagerly, CallState.Loading)

    val selectedServiceFlowList: StateFlow<CallState<List<ServiceFlowListItem>>> =
        flow { assignmentDetails.collect(ServicePlanningEventPagerServiceFlowCollector(this)) }
            .stateIn(viewModelScope, SharingStarted.Eagerly, CallState.Loading)

    /** The audio files of the event's songs; [musicList] holds the last one loaded. */
    val playlistSongList: StateFlow<CallState<List<ServiceFlowPlaylistDetails>>> =
        flow { assignmentDetails.collect(ServicePlanningEventPagerPlaylistCollector(this@ServicePlanningEventPagerViewModel, this)) }
            .stateIn(viewModelScope, SharingStarted.Eagerly, CallState.Loading)

    var musicList: List<ServiceFlowPlaylistDetails> = emptyList()

    val playlistButtonIsVisible: StateFlow<Boolean?> =
        combine(selectedServiceFlowList, playlistSongList) { flow, playlist -> playlistButtonIsVisible(flow, playlist) }
            .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /** The events previous / next go through; sorted by date. */
    fun setEventList(events: List<ServicePlanningListItem.Event>) {
        eventList = events.sortedBy { it.worshipDate }
        updateButtons()
    }

    /** Shows [event]: loads its assignment from the server. */
    fun setCurrentEvent(event: ServicePlanningListItem.Event) {
        currentEvent.value = event
        request.value = Request(event.id, (request.value?.count ?: 0) + 1)
        updateButtons()
    }

    fun previousEvent() = currentIndex().let { if (it > 0) setCurrentEvent(eventList[it - 1]) }

    fun nextEvent() = currentIndex().let { if (it != -1 && it < eventList.lastIndex) setCurrentEvent(eventList[it + 1]) }

    fun refreshServicePlanningDetails() {
        request.value = request.value?.let { it.copy(count = it.count + 1) } ?: return
    }

    @JvmName("rememberLastFilterSelectedItem")
    fun setLastFilterSelectedItem(item: String) {
        lastFilterSelectedItem = item
    }

    /** Filters the assignments by [team]; "All teams" keeps them all. */
    fun onFilterApply(team: String) {
        teamFilter.value = team
    }

    /** The playlist starting at the song at [position], the songs before it following at the end. */
    fun getRearrangeMusicList(position: Int): List<ServiceFlowPlaylistDetails> =
        musicList.drop(position) + musicList.take(position)

    private fun filterByTeam(assignments: List<ServicePlanningListItem>, team: String): List<ServicePlanningListItem> =
        if (team == getString(R.string.allTeams)) assignments
        else assignments.filter {
            (it is ServicePlanningListItem.Header && it.title == team) ||
                (it is ServicePlanningListItem.UserDetails && it.teamName == team)
        }

    private fun currentIndex(): Int = currentEvent.value?.let { current -> eventList.indexOfFirst { it.id == current.id } } ?: -1

    private fun updateButtons() {
        val index = currentIndex()
        _prevButtonDisabled.value = index <= 0
        _nextButtonDisabled.value = index == -1 || index == eventList.lastIndex
    }

    /** One load of the assignment as call states: Loading, then Success or Error. */
    private fun load(assignmentId: Long): Flow<CallState<ServicePlanningDetails>> = callbackFlow {
        send(CallState.Loading)
        _refreshing.value = true
        val call = MinistryOneService.servicePlanning.getServicePlanningAssignment(assignmentId.toString())
        call.enqueue(object : Callback<ServicePlanningAssignmentResponse> {
            override fun onResponse(call: Call<ServicePlanningAssignmentResponse>, response: Response<ServicePlanningAssignmentResponse>) {
                val details = response.body()?.data
                if (!response.isSuccessful || details == null) return onFailure(call, RuntimeException("HTTP ${response.code()}"))
                _refreshing.value = false
                trySend(CallState.Success(details))
            }

            override fun onFailure(call: Call<ServicePlanningAssignmentResponse>, t: Throwable) {
                // A call cancelled for a newer request leaves the refresh to that one.
                if (call.isCanceled) return
                _refreshing.value = false
                Logging.logException(t)
                trySend(CallState.Error(t.message.orEmpty()))
            }
        })
        awaitClose { call.cancel() }
    }
}
