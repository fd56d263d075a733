package com.norrevex.genesisapp.api.serviceplanning

/**
 * Every field is nullable and defaults to null, so callers must handle absent flags themselves.
 * Times stay unparsed strings beside separate formatted copies.
 */
data class BlockedAvailabilityDetails(
    /** Flag showing this date and time should be blocked for the members availability. */
    val singleDay: Boolean? = null,
    /** Flag showing multiple dates and time should be blocked for the members availability. */
    val multiDay: Boolean? = null,
    /** Flag showing this date should be blocked for the members availability. */
    val allDay: Boolean? = null,

    /** Flag that blocks the user from scheduling. */
    val unavailableForService: Boolean? = null,

    val churchID: Long? = null,
    val endsAt: String? = null,
    val endsAtFormatted: String? = null,
    val id: Long? = null,
    val name: String? = null,
    val startsAt: String? = null,
    val startsAtFormatted: String? = null,
    val userID: Long? = null
)
