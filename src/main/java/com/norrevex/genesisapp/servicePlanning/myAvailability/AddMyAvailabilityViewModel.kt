package com.norrevex.genesisapp.servicePlanning.myAvailability

import androidx.lifecycle.ViewModel
import com.norrevex.fmskit.network.CallState
import com.norrevex.genesisapp.R
import com.norrevex.genesisapp.api.serviceplanning.AddMyAvailabilityRequest
import com.norrevex.genesisapp.api.serviceplanning.BlockedAvailabilityResponse
import com.norrevex.genesisapp.helpers.Logging
import com.norrevex.genesisapp.services.MinistryOneService
import com.norrevex.genesisapp.utils.getString
import com.norrevex.genesisapp.utils.monthShortNameFormat
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Calendar

/** The add / edit form of a blocked date: its dates, times and all-day flag, and the server's add, edit and delete. */
class AddMyAvailabilityViewModel : ViewModel() {

    enum class ResponseType { ADD, EDIT, DELETE }

    /** A time as the form shows it: the 12-hour [hour], the two-digit [minute], and AM or PM. */
    data class DisplayTime(val hour: String, val minute: String, val isAMTime: Boolean)

    /** The form's values: the dates (at midnight) and the times, hours 0–23. */
    data class ViewState(
        val startDate: Calendar? = null,
        val endDate: Calendar? = null,
        val startTimeHour: Int? = null,
        val startTimeMinutes: Int? = null,
        val endTimeHour: Int? = null,
        val endTimeMinutes: Int? = null,
        val isAllDay: Boolean = false
    ) {
        val startDateString: String get() = startDate?.let { monthShortNameFormat().format(it.time) }.orEmpty()
        val endDateString: String get() = endDate?.let { monthShortNameFormat().format(it.time) }.orEmpty()
        val displayStartTime: DisplayTime? get() = displayTime(startTimeHour, startTimeMinutes)
        val displayEndTime: DisplayTime? get() = displayTime(endTimeHour, endTimeMinutes)

        /**
         * The blocked span, the end excluded; null while a date, or a time of a timed entry, is missing. An all-day
         * entry spans its dates from midnight to midnight.
         */
        fun span(): Pair<LocalDateTime, LocalDateTime>? {
            val start = startDate?.toLocalDate() ?: return null
            val end = endDate?.toLocalDate() ?: return null
            if (isAllDay) return start.atStartOfDay() to end.plusDays(1).atStartOfDay()
            return start.atTime(startTimeHour ?: return null, startTimeMinutes ?: return null) to
                end.atTime(endTimeHour ?: return null, endTimeMinutes ?: return null)
        }

        private fun displayTime(hour: Int?, minute: Int?): DisplayTime? {
            if (hour == null || minute == null) return null
            return DisplayTime((if (hour % 12 == 0) 12 else hour % 12).toString(), "%02d".format(minute), hour < 12)
        }
    }

    private val _viewState = MutableStateFlow(ViewState())
    val viewState: StateFlow<ViewState> = _viewState.asStateFlow()

    private val _selectedMyAvailabilityDetails = MutableStateFlow<MyAvailabilityListItem.MyAvailabilityItem?>(null)
    val selectedMyAvailabilityDetails: StateFlow<MyAvailabilityListItem.MyAvailabilityItem?> =
        _selectedMyAvailabilityDetails.asStateFlow()

    /** The last add, edit or delete: null until one is sent, and again after [clear]. */
    private val _addMyAvailabilityItem =
        MutableStateFlow<CallState<Pair<ResponseType, BlockedAvailabilityResponse>>?>(null)
    val addMyAvailabilityItem: StateFlow<CallState<Pair<ResponseType, BlockedAvailabilityResponse>>?> =
        _addMyAvailabilityItem.asStateFlow()

    private val isSending: Flow<Boolean> = _addMyAvailabilityItem.map { it is CallState.Loading }

    /** A complete entry whose end comes after its start, while nothing is being sent. */
    val isSaveEnabled: Flow<Boolean> = combine(_viewState, isSending) { state, sending ->
        !sending && state.span()?.let { (start, end) -> end.isAfter(start) } == true
    }.distinctUntilChanged()

    val deleteButtonVisible: Flow<Boolean> = _selectedMyAvailabilityDetails.map { it != null }.distinctUntilChanged()

    val isDeleteEnabled: Flow<Boolean> = combine(deleteButtonVisible, isSending) { visible, sending ->
        visible && !sending
    }.distinctUntilChanged()

    /** Opens an existing entry ([item]) with its values, or a new one (null). */
    fun setSelectedMyAvailabilityDetails(item: MyAvailabilityListItem.MyAvailabilityItem?) {
        _selectedMyAvailabilityDetails.value = item
        if (item == null) return
        val start = LocalDateTime.parse(item.startsAt)
        // A timed entry is kept up to the second before its end (see request()); an all-day one to 23:59:59.
        val end = LocalDateTime.parse(item.endsAt).let { if (item.isAllDay) it else it.plusSeconds(1) }
        _viewState.value = ViewState(
            start.toLocalDate().toCalendar(), end.toLocalDate().toCalendar(), start.hour, start.minute,
            if (item.isAllDay) 0 else end.hour, if (item.isAllDay) 0 else end.minute, item.isAllDay
        )
    }

    fun setStartDate(date: Calendar) = update { it.copy(startDate = date) }

    fun setEndDate(date: Calendar) = update { it.copy(endDate = date) }

    fun setStartTime(hour: Int, minute: Int) = update { it.copy(startTimeHour = hour, startTimeMinutes = minute) }

    fun setEndTime(hour: Int, minute: Int) = update { it.copy(endTimeHour = hour, endTimeMinutes = minute) }

    fun setStartTimeAMPMTime(isAM: Boolean) = update { it.copy(startTimeHour = it.startTimeHour?.toAmPm(isAM)) }

    fun setEndTimeAMPMTime(isAM: Boolean) = update { it.copy(endTimeHour = it.endTimeHour?.toAmPm(isAM)) }

    fun setAllDay(isAllDay: Boolean) = update { it.copy(isAllDay = isAllDay) }

    /** Adds the entry, or edits the opened one (same id and name). */
    fun saveMyAvailability() {
        val request = request() ?: return
        val selected = _selectedMyAvailabilityDetails.value
        if (selected == null) {
            send(ResponseType.ADD, MinistryOneService.servicePlanning.addBlockedAvailabilityList(request))
        } else {
            send(
                ResponseType.EDIT,
                MinistryOneService.servicePlanning.editBlockedAssignments(request.copy(id = selected.id, name = selected.name))
            )
        }
    }

    fun deleteMyAvailability() {
        val id = _selectedMyAvailabilityDetails.value?.id ?: return
        send(ResponseType.DELETE, MinistryOneService.servicePlanning.deleteBlockedAssignments(id.toString()))
    }

    /** Forgets the last call's answer, once it has been shown. */
    fun clear() {
        _addMyAvailabilityItem.value = null
    }

    /** The entry as the server takes it: a timed one ends a second before its end time, an all-day one at 23:59:59. */
    private fun request(): AddMyAvailabilityRequest? {
        val (start, end) = _viewState.value.span() ?: return null
        return AddMyAvailabilityRequest(
            startsAt = start.format(API_DATE_TIME),
            endsAt = end.minusSeconds(1).format(API_DATE_TIME),
            allDay = _viewState.value.isAllDay
        )
    }

    private fun send(type: ResponseType, call: Call<BlockedAvailabilityResponse>) {
        _addMyAvailabilityItem.value = CallState.Loading
        call.enqueue(object : Callback<BlockedAvailabilityResponse> {
            override fun onResponse(call: Call<BlockedAvailabilityResponse>, response: Response<BlockedAvailabilityResponse>) {
                val body = response.body()
                _addMyAvailabilityItem.value = if (response.isSuccessful && body != null) {
                    CallState.Success(type to body)
                } else {
                    CallState.Error(getString(R.string.save_availability_failed))
                }
            }

            override fun onFailure(call: Call<BlockedAvailabilityResponse>, error: Throwable) {
                _addMyAvailabilityItem.value = CallState.Error(getString(R.string.save_availability_failed))
                Logging.logException(error)
            }
        })
    }

    private fun update(change: (ViewState) -> ViewState) {
        _viewState.value = change(_viewState.value)
    }

    private companion object {
        val API_DATE_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")

        fun Int.toAmPm(isAM: Boolean) = if (isAM) this % 12 else this % 12 + 12

        fun Calendar.toLocalDate(): LocalDate = LocalDate.of(get(Calendar.YEAR), get(Calendar.MONTH) + 1, get(Calendar.DAY_OF_MONTH))

        fun LocalDate.toCalendar(): Calendar = Calendar.getInstance().apply {
            clear()
            set(year, monthValue - 1, dayOfMonth)
        }
    }
}
