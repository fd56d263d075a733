package com.norrevex.genesisapp.api.serviceplanning

/** The answer to adding, editing or deleting a blocked date, with a message for the user. */
data class BlockedAvailabilityResponse(
    val data: BlockedAvailabilityDetails? = null,
    val userMessage: String? = null
)
