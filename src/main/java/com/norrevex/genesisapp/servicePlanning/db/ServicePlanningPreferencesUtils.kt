package com.norrevex.genesisapp.servicePlanning.db

import android.content.Context
import com.norrevex.genesisapp.GenesisAppApplication

/** Service planning settings kept in the application's preferences: whether the welcome screen was shown. */
object ServicePlanningPreferencesUtils {
    private const val PREFERENCES = "service_planning_preferences"
    private const val WELCOME_MESSAGE_SHOWN = "welcome_message_shown"

    private fun preferences() =
        GenesisAppApplication.getInstance().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /** Records that the volunteer went past the welcome screen, so the schedule opens from now on. */
    fun setServicePlanningWelcomeMessageShown() = preferences().edit().putBoolean(WELCOME_MESSAGE_SHOWN, true).apply()

    fun isServicePlanningWelcomeMessageShown(): Boolean = preferences().getBoolean(WELCOME_MESSAGE_SHOWN, false)
}
