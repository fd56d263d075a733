package com.norrevex.genesisapp.api.serviceplanning

/**
 * A blocked date to add, or to edit when [id] is set. Times are yyyy-MM-dd'T'HH:mm:ss; an all-day block ends at
 * 23:59:59.
 */
data class AddMyAvailabilityRequest(
    val id: Long? = null,
    val name: String? = null,
    val startsAt: String,
    val endsAt: String,
    val allDay: Boolean = false
)
