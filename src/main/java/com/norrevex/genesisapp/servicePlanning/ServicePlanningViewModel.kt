/*
 * Loads the signed-in user's assignments from MinistryOneService for each Tab, page by page over
 * the span given by getYearMonthDateRanges. It groups them into month sections and publishes them
 * as a CallState per tab. refreshTabs runs at construction and on demand. A counter of loads in
 * flight drives refreshing, and any failure also sets errorMessage. Retrofit delivers enqueue
 * callbacks on the Android main thread, so setting values there is allowed.
 */
package com.norrevex.genesisapp.servicePlanning

import androidx.annotation.StringRes
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.norrevex.fmskit.network.CallState
import com.norrevex.fmskit.utils.KitUtils
import com.norrevex.genesisapp.R
import com.norrevex.genesisapp.api.serviceplanning.ServicePlanningAssignmentsPagedResponse
import com.norrevex.genesisapp.helpers.Logging
import com.norrevex.genesisapp.services.MinistryOneService
import com.norrevex.genesisapp.utils.digitSlashFormat
import com.norrevex.genesisapp.utils.getString
import com.norrevex.genesisapp.utils.getYearMonthDateRanges
import com.norrevex.genesisapp.utils.onlyMonthNameWithYearFormat
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The schedule: its tabs, and for each tab the signed-in user's assignments over twelve months, one section per
 * month ([ServicePlanningListItem.Header] with the month's count, then its events).
 */
class ServicePlanningViewModel : ViewModel() {

    /** [isPast]: the twelve months before this one, latest first; else this month and the eleven after it. */
    enum class Tab(@StringRes private val titleId: Int, val isPast: Boolean) {
        upcoming(R.string.service_planning_tab_upcoming, false),
        past(R.string.service_planning_tab_past, true);

        val title: String get() = getString(titleId)

        /**
         * Derived from the ordinal (upcoming 0, past 1), so reordering the entries changes the
         * ids.
         */
        fun fragmentId(): Long = ordinal.toLong()
    }

    /**
     * Every tab in declaration order; never changed after creation.
     */
    val tabsToShow: LiveData<List<Tab>> = MutableLiveData(Tab.entries.toList())
    val currentTab = MutableLiveData(Tab.upcoming)
    val refreshing = MutableLiveData(false)
    val errorMessage = MutableLiveData<String>()

    /**
     * One live data per tab is made up front, starting as Loading, so list can return it and
     * observers can attach before the first load ends.
     */
    private val lists = Tab.entries.associateWith { MutableLiveData<CallState<List<ServicePlanningListItem>>>(CallState.Loading) }
    /**
     * Number of tab loads still running across all tabs; refreshing stays true until it falls back
     * to zero.
     */
    private var loading = 0

    init {
        // Loading starts when the view model is created, before any list fragment observes.
        refreshTabs()
    }

    /**
     * getValue cannot miss, because the map holds every Tab entry.
     */
    fun list(tab: Tab): LiveData<CallState<List<ServicePlanningListItem>>> = lists.getValue(tab)

    /** Reloads every tab's list from the server. */
    fun refreshTabs() {
        Tab.entries.forEach { load(it) }
    }

    private fun load(tab: Tab) {
        val ranges = getYearMonthDateRanges(tab.isPast)
        // Earliest start and latest end across all month ranges, compared as parsed dates rather
        // than as text. The !! throws if the ranges are empty or a date string does not parse.
        val from = ranges.minByOrNull { digitSlashFormat().parse(it.first)!! }!!.first
        val to = ranges.maxByOrNull { digitSlashFormat().parse(it.second)!! }!!.second
        // Counted before the first request, so a fast failure cannot bring the counter below zero.
        loading++
        refreshing.value = true
        // Starts at page 1 with nothing collected.
        loadPage(tab, from, to, 1, emptyList())
    }

    /** Loads page after page until all [ServicePlanningAssignmentsPagedResponse.totalRecords] are in. */
    private fun loadPage(tab: Tab, from: String, to: String, page: Int, before: List<ServicePlanningListItem.Event>) {
        MinistryOneService.servicePlanning.selfAssignmentsPaged(from, to, page, PER_PAGE, null, tab.isPast)
            .enqueue(object : Callback<ServicePlanningAssignmentsPagedResponse> {
                override fun onResponse(
                    call: Call<ServicePlanningAssignmentsPagedResponse>,
                    response: Response<ServicePlanningAssignmentsPagedResponse>
                ) {
                    val body = response.body()
                    // An HTTP error or a missing body is routed to onFailure, so it is logged and
                    // the tab gets an Error state like a network failure.
                    if (!response.isSuccessful || body == null) {
                        return onFailure(call, RuntimeException("HTTP ${response.code()}"))
                    }
                    // Each page is appended to the events of earlier pages, passed in as before.
                    val events = before + body.data.map { ServicePlanningListItem.Event.fromApi(it, fetchTimes = true) }
                    // With totalRecords 60 and 25 per page, pages 1 and 2 give 50, which is under
                    // 60, so page 3 is fetched and ends it at 60. An empty page also stops, so a
                    // total larger than the server delivers cannot loop forever.
                    if (body.data.isNotEmpty() && events.size < body.totalRecords) {
                        loadPage(tab, from, to, page + 1, events)
                    } else {
                        // done runs once per tab load however many pages it took, which keeps the
                        // loading counter balanced.
                        done(tab, CallState.Success(sections(events)))
                    }
                }

                override fun onFailure(call: Call<ServicePlanningAssignmentsPagedResponse>, t: Throwable) {
                    Logging.logException(t)
                    // The user sees a fixed message; the throwable's details go only to the log.
                    val message = getString(R.string.fetching_api_error)
                    errorMessage.value = message
                    done(tab, CallState.Error(message))
                }
            })
    }

    private fun done(tab: Tab, state: CallState<List<ServicePlanningListItem>>) {
        // When refreshTabs runs again before a load finishes, both loads write here, and the one
        // that finishes last decides the shown list.
        lists.getValue(tab).value = state
        // refreshing turns false only once every running load, of every tab, has reported.
        if (--loading == 0) refreshing.value = false
    }

    /** The events under a header per month, in the order the server sorted them. */
    private fun sections(events: List<ServicePlanningListItem.Event>): List<ServicePlanningListItem> =
        events.groupBy { event ->
            KitUtils.convertStringToDate(event.worshipDate, KitUtils.DateFormatType.DATE_TIME_UNIVERSAL)?.let { onlyMonthNameWithYearFormat().format(it) }.orEmpty()
        }.flatMap { (month, monthEvents) ->
            listOf(ServicePlanningListItem.Header(null, month, monthEvents.size, false)) + monthEvents
        }

    private companion object {
        /**
         * Assignments requested per page.
         */
        const val PER_PAGE = 25
    }
}
