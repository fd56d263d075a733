/*
 * Persists the session as one JSON string under a single key in its own private preferences file,
 * using a Moshi adapter built with Kotlin reflection. save overwrites the stored JSON, get decodes
 * it back, and clear empties the file.
 */
package com.norrevex.genesisapp.servicePlanning.db

import android.content.Context
import com.norrevex.genesisapp.GenesisAppApplication
import com.norrevex.genesisapp.api.serviceplanning.ServicePlanningAuthResponse
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

/** The service planning server's session (bearer token and user), kept in the application's preferences. */
data class ServicePlanningSession(
    val token: String,
    val user: ServicePlanningAuthResponse.User
) {
    fun save() = preferences().edit().putString(SESSION, adapter.toJson(this)).apply()

    companion object {
        private const val PREFERENCES = "service_planning_session"
        private const val SESSION = "session"
        private val adapter = Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter(ServicePlanningSession::class.java)

        private fun preferences() =
            GenesisAppApplication.getInstance().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

        // Returns null when nothing was saved since the last clear.
        @JvmStatic
        fun get(): ServicePlanningSession? = preferences().getString(SESSION, null)?.let { adapter.fromJson(it) }

        // Removes every key in this file, not only the session.
        @JvmStatic
        fun clear() = preferences().edit().clear().apply()
    }
}
