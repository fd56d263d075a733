/*
 * Loads the file list for one event through a Retrofit call and flattens it into list rows,
 * published as a CallState on viewState. init stores the event id and must run before refresh,
 * since eventId is lateinit. Each refresh sets refreshing and a Loading state, then the callback
 * clears refreshing and emits either Success with the built rows or Error with a generic message.
 */
package com.norrevex.genesisapp.servicePlanning.files

import androidx.lifecycle.ViewModel

import com.norrevex.fmskit.network.CallState
import com.norrevex.genesisapp.R
import com.norrevex.genesisapp.services.MinistryOneService
import com.norrevex.genesisapp.utils.getString

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import mb.android.kits.ministryid.Logging

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ServicePlanningFilesViewModel: ViewModel()
{
    private lateinit var eventId: String

    data class ViewState(val listItems: List<ServicePlanningFilesListItem> = emptyList())

    private val _viewState = MutableStateFlow<CallState<ViewState>>(CallState.Loading)
    val viewState: StateFlow<CallState<ViewState>> = _viewState.asStateFlow()

    /**
     * Starts true because init triggers a load immediately; both callback paths reset it to false.
     */
    val refreshing = MutableStateFlow(true)

    fun init(eventId: String)
    {
        this.eventId = eventId

        refresh()
    }

    fun refresh()
    {
        refreshing.value = true
        _viewState.value = CallState.Loading

        MinistryOneService.servicePlanning.getServiceFlowFileList(eventId).enqueue(object : Callback<ServicePlanningFilesResponse> {

            override fun onResponse(call: Call<ServicePlanningFilesResponse>, response: Response<ServicePlanningFilesResponse>)
            {
                refreshing.value = false

                if(!response.isSuccessful)
                    // HTTP error codes take the same path as network failures, so both end in the
                    // same error message.
                    return onFailure(call, RuntimeException())

                // Rows form two sections, each a header followed by its content or an
                // EmptyCategory placeholder. Example: song A with one file, song B with none, and
                // no event files give header, A, A's file, B, header, placeholder, which is six
                // rows.
                val listItems = mutableListOf<ServicePlanningFilesListItem>()

                listItems.add(ServicePlanningFilesListItem.CategoryHeader(R.string.event_song_files.getString()))

                response.body()?.data?.songFiles?.forEach { song ->

                    listItems.add(ServicePlanningFilesListItem.SongName.fromApi(song))
                    song.files.forEach { listItems.add(ServicePlanningFilesListItem.File.fromApi(song, it)) }
                }

                // Also true when the body or data is null, so a missing section still gets its
                // placeholder.
                if(response.body()?.data?.songFiles.isNullOrEmpty())
                {
                    listItems.add(ServicePlanningFilesListItem.EmptyCategory(R.string.you_have_no_event_song_files.getString()))
                }

                listItems.add(ServicePlanningFilesListItem.CategoryHeader(R.string.event_files.getString()))

                response.body()?.data?.eventFiles?.forEach {
                    // Event files belong to no song, so null goes where song rows pass their song.
                    listItems.add(ServicePlanningFilesListItem.File.fromApi(null, it))
                }

                if(response.body()?.data?.eventFiles.isNullOrEmpty())
                {
                    listItems.add(ServicePlanningFilesListItem.EmptyCategory(R.string.you_have_no_event_files.getString()))
                }

                _viewState.value = CallState.Success(ViewState(listItems))
            }

            override fun onFailure(call: Call<ServicePlanningFilesResponse>, error: Throwable)
            {
                refreshing.value = false
                Logging.logError(error = error)

                _viewState.value = CallState.Error(R.string.oops_something_went_wrong.getString())
            }
        })
    }
}
