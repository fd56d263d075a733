/*
 * Moshi-mapped login response holding the signed-in user with optional profile fields, a session
 * whose token may be null, and the current organization's feature flags.
 */
package com.norrevex.genesisapp.unity

import com.squareup.moshi.Json

data class UnityLoginResponse(
    val user: User,
    val session: Session,
    @Json(name = "current_organization") val org: Org
) {
    data class User(
        val id: String,
        val name: String? = null,
        @Json(name = "first_name") val firstName: String? = null,
        @Json(name = "last_name") val lastName: String? = null,
        val email: String? = null,
        val phone: String? = null,
        @Json(name = "avatar_url") var avatarUrl: String? = null,
    )

    data class Org(
        @Json(name = "has_people") val sccrmEnabled: Boolean,
        @Json(name = "has_giving") val givingEnabled: Boolean,
        @Json(name = "has_service_planning") val servicePlanningEnabled: Boolean
    )

    data class Session(
        val token: String?
    )
}
