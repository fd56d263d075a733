/*
 * Holds the state for an attendance group screen: a chosen date shown as a month label, a
 * refreshing flag, and a group list narrowed by fuzzy search. Groups load through the repository
 * once session metadata first becomes non-null, and again on each refresh call. The unfiltered
 * list and the search query are combined into groups, which also drives the empty-state flag.
 */
package com.norrevex.genesisapp.attendance

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norrevex.genesisapp.utils.monthNameFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.toJavaInstant
import mb.android.kits.sccrm.checkin.net.response.Metadata
import mb.android.kits.sccrm.session.SessionUser
import mb.android.kits.sccrm.session.entities.SessionMetadata
import mb.utils.FuzzyStringMatcher

class AttendanceViewModel(
    val loginState: StateFlow<Boolean> = SessionUser.loggedIn,
    val metadata: StateFlow<Metadata?> = SessionMetadata.state,
    val repository: AttendanceRepository = AttendanceRepository.Impl()
) : ViewModel() {

    private val dateInstant: MutableStateFlow<Instant> = MutableStateFlow(Clock.System.now())
    /**
     * Converts the kotlinx Instant to a java.util.Date so the month formatter can use it;
     * subscribers see an empty string until the first value is mapped.
     */
    val dateButtonText: StateFlow<String> = dateInstant.map {
        monthNameFormat().format(it.toJavaInstant().run(Date::from))
    }.stateIn(this.viewModelScope, SharingStarted.WhileSubscribed(), "")
    val refreshing = MutableStateFlow(true)
    private val groupsUnfiltered: MutableStateFlow<List<AttendanceGroupItem>?> = MutableStateFlow(null)
    private val searchQuery: MutableStateFlow<String?> = MutableStateFlow(null)
    /**
     * A null query passes the list through unfiltered, and a null list stays null, so "not loaded
     * yet" stays distinct from "no matches".
     */
    val groups: StateFlow<List<AttendanceGroupItem>?> =
        combine(groupsUnfiltered, searchQuery, transform = { groups, searchText ->
            if (searchText == null) groups else {
                groups?.filter { FuzzyStringMatcher.match(searchText, it.name) }
            }
        }).stateIn(this.viewModelScope, SharingStarted.WhileSubscribed(), null)
    /**
     * True only for a loaded but empty list: null gives false, an empty list gives true.
     */
    val emptyGroupsStateVisible: StateFlow<Boolean> = groups.map { it != null && it.isEmpty() }
        .stateIn(this.viewModelScope, SharingStarted.WhileSubscribed(), false)
    private var currentRefreshJob: Job? = null

    data class AttendanceGroupItem(
        val name: String,
        val id: Int,
        val memberCount: Int
    )

    init {
        /**
         * Waits for the first non-null metadata, loads groups without a remote fetch, then cancels
         * its own coroutine so this runs once.
         */
        viewModelScope.launch {
            metadata.collectLatest {
                if (it != null) {
                    refresh(remoteFetch = false)
                    this.cancel()
                }
            }
        }
    }

    fun refresh(remoteFetch: Boolean = true) {
        // Cancelling the previous job first stops an older load from overwriting the result of a
        // newer one.
        currentRefreshJob?.cancel()
        if (!loginState.value) return
        refreshing.value = true
        currentRefreshJob = viewModelScope.launch(Dispatchers.IO) {
            val metadata = metadata.value ?: return@launch refreshing.emit(false)
            val permissions = metadata.permissions ?: return@launch refreshing.emit(false)
            // null requests all groups without filtering by id
            val groupIds = if (permissions.isAdmin || permissions.perms?.addEditAttendance?.all == true) null
            else permissions.perms?.addEditAttendance?.values?.map { it.toInt() } ?: listOf()
            groupsUnfiltered.value = repository.getGroups(groupIds, remoteFetch).map {
                AttendanceGroupItem(
                    name = it.name,
                    id = it.groupId,
                    memberCount = it.peopleCount
                )
            }.sortedBy { it.name }
            refreshing.value = false
        }
    }

    fun setDate(instant: Instant) {
        dateInstant.value = instant
    }

    /**
     * Passing null clears the filter and shows the full list again.
     */
    fun setSearchText(query: String?) {
        searchQuery.value = query
    }

}
