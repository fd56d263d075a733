package com.norrevex.genesisapp.api.serviceplanning

/** A service planning session: its bearer token and the user it belongs to. */
data class ServicePlanningAuthResponse(
    val token: String? = null,
    val user: User? = null
) {
    data class User(
        val id: Long,
        val name: String? = null,
        val email: String? = null
    )
}
