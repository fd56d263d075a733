/*
 * Holds one service flow item for the screens that share this view model. setServiceDetails must
 * set the item's id before getServiceFlowDetails fetches it. Each fetch result goes into a single
 * call-state flow, and three flows started eagerly derive from it: the item itself, its led-by
 * people and its song's playlist. A fourth flow pairs the call state with the led-by list. The
 * music player's track list and current track are kept here too.
 */
package com.norrevex.genesisapp.servicePlanning.flow

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norrevex.fmskit.network.CallState
import com.norrevex.genesisapp.R
import com.norrevex.genesisapp.servicePlanning.LedByUserListItem
import com.norrevex.genesisapp.servicePlanning.ServicePlanningListItem
import com.norrevex.genesisapp.servicePlanning.eventPager.ServicePlanningEventActivity
import com.norrevex.genesisapp.services.MinistryOneService
import com.norrevex.genesisapp.utils.getString
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * One service flow item of the event, as the details and led-by screens of ServicePlanningEventActivity share
 * it (activity-scoped). The activity's intent extras (its event and event list) are the saved state's defaults.
 */
class ServiceFlowViewModel(private val savedStateHandle: SavedStateHandle) : ViewModel() {

    /**
     * Stays -1 until setServiceDetails runs, so a fetch made earlier asks the server for the id
     * "-1".
     */
    private var serviceFlowId = -1L

    /**
     * Null before the first fetch. Each fetch then sets it to Loading, and afterwards to Success
     * or Error.
     */
    private val serviceFlowDetailsState = MutableStateFlow<CallState<ServiceFlowItem>?>(null)

    private val _refreshing = MutableStateFlow(false)
    val refreshing: StateFlow<Boolean> = _refreshing

    /**
     * Holds whatever selectServiceFlowItem makes of each call state. Starting eagerly keeps the
     * value current even with no collector, which getCurrentEvent depends on when it reads .value.
     */
    val selectedServiceFlowDetails: StateFlow<ServiceFlowItem?> = serviceFlowDetailsState
        .map { selectServiceFlowItem(it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * Each call state is handed to ServiceFlowLedByUserCollector, which emits the led-by list into
     * this flow. The value stays null until the collector first emits.
     */
    val ledByPeopleUserList: StateFlow<List<LedByUserListItem.LedByUserDetails>?> =
        flow<List<LedByUserListItem.LedByUserDetails>?> { serviceFlowDetailsState.collect(ServiceFlowLedByUserCollector(this)) }
            .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * Emits nothing until both a call state and a led-by list exist, because filterNotNull drops
     * the initial nulls. After that it emits again whenever either one changes.
     */
    val serviceDetailsAndLedPeopleProfileInfo: Flow<Pair<CallState<ServiceFlowItem>, List<LedByUserListItem.LedByUserDetails>>> =
        combine(
            serviceFlowDetailsState.filterNotNull(),
            ledByPeopleUserList.filterNotNull(),
            ::pairServiceDetailsWithLedPeople
        )

    val selectedServiceFlowSongsList: StateFlow<List<ServiceFlowPlaylistItem.ServiceFlowPlaylistDetails>?> =
        flow<List<ServiceFlowPlaylistItem.ServiceFlowPlaylistDetails>?> {
            // Each call state is handed to ServiceFlowPlaylistCollector, which emits this flow's
            // playlist; the value is null until it does.
            serviceFlowDetailsState.collect(ServiceFlowPlaylistCollector(this))
        }
            .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /** The song's audio files, in the order the player gets them. */
    var musicList: List<ServiceFlowPlaylistItem.ServiceFlowPlaylistDetails> = ArrayList()

    /**
     * Can only be changed through setCurrentMusicDetails.
     */
    var currentMusicDetails: ServiceFlowPlaylistItem.ServiceFlowPlaylistDetails? = null
        private set

    fun setServiceDetails(serviceDetails: ServiceFlowListItem.ServiceFlowDetails) {
        serviceFlowId = serviceDetails.id
    }

    fun setCurrentMusicDetails(musicDetails: ServiceFlowPlaylistItem.ServiceFlowPlaylistDetails) {
        currentMusicDetails = musicDetails
    }

    /** The event of the loaded item, as the pager shows it now; else the event the activity was started with. */
    fun getCurrentEvent(): ServicePlanningListItem.Event? =
        savedStateHandle.get<List<ServicePlanningListItem.Event>>(ServicePlanningEventActivity.EVENT_KEY_LIST)
            ?.find { it.eventId == selectedServiceFlowDetails.value?.eventID } ?: savedStateHandle.get(ServicePlanningEventActivity.eventKey)

    /** Loads the selected item from the server; refreshing is true until the answer is in. */
    fun getServiceFlowDetails() {
        // refreshing and Loading are both set before the call is sent, and each of the two
        // callbacks resets refreshing, so the spinner always ends.
        _refreshing.value = true
        serviceFlowDetailsState.value = CallState.Loading
        MinistryOneService.servicePlanning.getServiceFlowDetails(serviceFlowId.toString())
            .enqueue(object : Callback<ServiceFlowItemResponse> {
                override fun onResponse(call: Call<ServiceFlowItemResponse>, response: Response<ServiceFlowItemResponse>) {
                    val data = response.body()?.data
                    // A success status that comes back without data is shown as the same not-found
                    // error as a failed status.
                    serviceFlowDetailsState.value = if (response.isSuccessful && data != null) {
                        CallState.Success(data)
                    } else {
                        CallState.Error(getString(R.string.str_no_service_flow_details_found))
                    }
                    _refreshing.value = false
                }

                override fun onFailure(call: Call<ServiceFlowItemResponse>, t: Throwable) {
                    // A network or parsing failure shows the same message as an empty answer.
                    serviceFlowDetailsState.value = CallState.Error(getString(R.string.str_no_service_flow_details_found))
                    _refreshing.value = false
                }
            })
    }
}
