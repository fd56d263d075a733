/*
 * A user's blocked dates as getBlockedAssignments answers; either field may be absent.
 */
package com.norrevex.genesisapp.api.serviceplanning

data class BlockedAvailabilityListResponse(
    val data: List<BlockedAvailabilityDetails>? = null,
    val totalRecords: Long? = null
)
