/*
 * Backs feature flags with a private preferences file: the stored boolean for a flag's key wins,
 * and otherwise the default is the inverse of fromM1FeatureFlagEndpoint.
 */
package com.norrevex.genesisapp.features

import android.content.Context
import android.content.SharedPreferences

class MinistryOneFeatureFlagProvider(context: Context) : FeatureFlagProvider {
    override val priority: Int
        get() = 1

    private val prefsFileName = "ministryone.featureflags"

    private val preferences: SharedPreferences = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE)

    override fun enableForBuild(feature: Feature): Boolean = when (feature) {
        is DebugSetting -> false
        is FeatureFlag -> true
    }

    /**
     * ATTENDANCE and any other Feature, including DebugSetting values, fall to false, and a new
     * FeatureFlag constant also lands in else unless it is listed here.
     */
    override fun hasFeature(feature: Feature): Boolean = when (feature) {
        FeatureFlag.CALENDAR,
        FeatureFlag.SC_GROUPS,
        FeatureFlag.SC_PEOPLE,
        FeatureFlag.CHMS_INTEGRATION,
        FeatureFlag.INTERACTIONS,
        FeatureFlag.SERVICE_PLANNING,
        FeatureFlag.SERVICE_PLANNING_PLAYLIST,
        FeatureFlag.SERVICE_MY_AVAILABILITY,
        FeatureFlag.SERVICE_PLANNING_DATE_PICKER_NAVIGATION,
        FeatureFlag.SERVICE_FLOW_DETAILS_SCREEN,
        FeatureFlag.STUDIOC -> true
        FeatureFlag.ATTENDANCE -> false
        else -> false
    }

    override fun isFeatureEnabled(feature: Feature): Boolean {
        // For example, CALENDAR has fromM1FeatureFlagEndpoint true, so it reads false until a
        // value is stored, while INTERACTIONS reads true.
        return preferences.getBoolean(
            feature.key, !feature.fromM1FeatureFlagEndpoint
        )
    }

    fun setFeatureEnabled(feature: Feature, enabled: Boolean): Boolean {
        // commit writes synchronously and returns whether the write succeeded.
        return preferences.edit().putBoolean(feature.key, enabled).commit()
    }
}
