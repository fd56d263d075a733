/*
 * Holds the state of the availability screen: the spinner flag, a toolbar and tab visibility pair,
 * the selected tab, the tab list and a StateFlow of the blocked-list call result. Construction
 * calls refreshTabs, which publishes BLOCKED alone and starts the blocked-list request. Retrofit
 * callbacks then set the flow to Success, a header followed by items sorted by startDate, or to
 * Error, and clear refreshing. PREFERRED has no loading path in this class.
 */
package com.norrevex.genesisapp.servicePlanning.myAvailability

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.norrevex.fmskit.network.CallState
import com.norrevex.genesisapp.R
import com.norrevex.genesisapp.api.serviceplanning.BlockedAvailabilityListResponse
import com.norrevex.genesisapp.helpers.Logging
import com.norrevex.genesisapp.services.MinistryOneService
import com.norrevex.genesisapp.utils.getString
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MyAvailabilityViewModel: ViewModel() {
    private val _refreshing = MutableLiveData<Boolean>()
    val refreshing: LiveData<Boolean> = _refreshing

    private val _showToolbarAndTabs = MutableLiveData<Pair<Boolean, Boolean>>()
    val showToolbarAndTabs: LiveData<Pair<Boolean, Boolean>> = _showToolbarAndTabs

    /**
     * Public and mutable so the pager can write the selected tab; refreshList compares against it
     * to decide whether to show the spinner.
     */
    val currentTab = MutableLiveData(MyAvailabilityTab.BLOCKED)

    private val _tabsToShow = MutableLiveData<List<MyAvailabilityTab>>() //only the blocked tab is shown
    val tabsToShow: LiveData<List<MyAvailabilityTab>> = _tabsToShow

    private val _myAvailabilityListFlow = MutableStateFlow<CallState<List<MyAvailabilityListItem>>>(CallState.Loading)
    val myAvailabilityListFlow = _myAvailabilityListFlow.asStateFlow()

    /**
     * One boolean per tab; refreshList clears the flag for the tab it reloads.
     */
    var refreshListOnResume = MyAvailabilityTab.Map(false,false)


    init {
        refreshTabs()
    }

    fun refreshList(listType: MyAvailabilityTab) {
        refreshListOnResume.set(listType, false)
        // The spinner is raised only when the list being reloaded is the tab currently on screen.
        if (currentTab.value == listType) _refreshing.value = true
        when (listType) {
            MyAvailabilityTab.BLOCKED -> getMyAvailabilityBlockList()
            MyAvailabilityTab.PREFERRED -> { }
        }
    }

    private fun getMyAvailabilityBlockList() {
        // The flow is reset to Loading before each request, so collectors stop showing the
        // previous result while the call runs.
        _myAvailabilityListFlow.value = CallState.Loading
        _refreshing.value = true

        val call = MinistryOneService.servicePlanning.getBlockedAvailabilityList()
        call.enqueue(object : Callback<BlockedAvailabilityListResponse> {
            override fun onResponse(
                call: Call<BlockedAvailabilityListResponse>,
                response: Response<BlockedAvailabilityListResponse>
            ) {
                // A non-2xx response is routed through onFailure with a bare RuntimeException, so
                // it gets the generic error message and is logged.
                if (!response.isSuccessful) onFailure(call, RuntimeException())
                else {
                    // A missing body or missing data yields null, which the next check treats the
                    // same as an empty list; items are sorted by ascending startDate.
                    val apiInfoList = response.body()?.data?.map { MyAvailabilityListItem.MyAvailabilityItem.fromApi(it) }?.sortedBy { it.startDate }

                    _myAvailabilityListFlow.value =  if (apiInfoList.isNullOrEmpty()) {
                        CallState.Error(getString(R.string.no_service_planning_event_details_found))
                    } else {
                        // For three returned items the result has four entries: a header with
                        // count 3, then the three sorted items.
                        val headerWithItems = listOf(
                                MyAvailabilityListItem.Header(
                                    title = getString(R.string.blocked),
                                    count = apiInfoList.size,
                                    isShortTitle = false
                                )
                            ) + apiInfoList

                        CallState.Success(headerWithItems)
                    }

                    // Only the success branch clears the spinner here; the failure path clears it
                    // in onFailure.
                    _refreshing.value = false
                }
            }

            override fun onFailure(call: Call<BlockedAvailabilityListResponse>, error: Throwable) {
                _myAvailabilityListFlow.value = CallState.Error(getString(R.string.error_view_service_planning_screen))
                _refreshing.value = false
                Logging.logException(error)
            }

        })
    }

    fun refreshTabs() {
        //only the blocked tab is shown
        _tabsToShow.value = listOf(MyAvailabilityTab.BLOCKED)
        getMyAvailabilityBlockList()
    }

    fun configToolbarAndTab(showToolbar: Boolean, showTabs: Boolean) {
        _showToolbarAndTabs.value = showToolbar to showTabs
    }

    enum class MyAvailabilityTab(
        val title: String
    ) {
        /**
         * Titles are looked up once, when the enum class is first initialised.
         */
        BLOCKED(getString(R.string.blocked)),
        PREFERRED(getString(R.string.preferred));

        /**
         * Fixed ids per tab: BLOCKED is 60 and PREFERRED is 61. The fragment passes them to the
         * pager adapter as fragment ids.
         */
        fun fragmentId(): Long {
            return when (this) {
                BLOCKED -> 60
                PREFERRED -> 61
            }
        }

        /**
         * Stores one value per tab; get and set allow map[tab] indexing, so
         * refreshListOnResume[BLOCKED] reads the blocked slot.
         */
        class Map<T>(var blocked: T, var preferred: T) {
            companion object {
                /**
                 * Creates two separate MutableLiveData instances, one for each tab.
                 */
                inline fun <reified V> initLiveDataMap() = Map(MutableLiveData<V>(), MutableLiveData<V>())
            }

            operator fun get(tab: MyAvailabilityTab): T {
                return when (tab) {
                    BLOCKED -> blocked
                    PREFERRED -> preferred
                }
            }

            operator fun set(tab: MyAvailabilityTab, value: T) {
                when (tab) {
                    BLOCKED -> blocked = value
                    PREFERRED -> preferred = value
                }
            }

            /**
             * Applies the function to each slot separately; for example, Map(1, 2).transform { it
             * * 10 } gives Map(10, 20).
             */
            inline fun <reified V> transform(mappingFunction: (T) -> V): Map<V> {
                return Map(mappingFunction(blocked), mappingFunction(preferred))
            }
        }
    }

}
