package com.norrevex.genesisapp.services

import android.content.Context
import com.norrevex.genesisapp.GenesisAppApplication

/** The signed-in user's session with the sign-in service (Unity), kept in the application's preferences. */
data class UserSession(val unityToken: String? = null) {

    fun save() = preferences().edit().putString(UNITY_TOKEN, unityToken).apply()

    companion object {
        private const val PREFERENCES = "user_session"
        private const val UNITY_TOKEN = "unityToken"

        private fun preferences() =
            GenesisAppApplication.getInstance().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

        @JvmStatic
        fun load() = UserSession(preferences().getString(UNITY_TOKEN, null))
    }
}
