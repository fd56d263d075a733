/*
 * Gives fixed answers with no stored state: every feature is offered for the build and is
 * available, and only FeatureFlag values can be enabled.
 */
package com.norrevex.genesisapp.features

class ReleaseBaselineFeatureFlagProvider : FeatureFlagProvider {
    override val priority: Int
        get() = 3

    override fun enableForBuild(feature: Feature): Boolean {
        return true
    }

    override fun hasFeature(feature: Feature): Boolean {
        return true
    }

    override fun isFeatureEnabled(feature: Feature): Boolean {
        // DebugSetting or any other non-FeatureFlag value skips this block and gets false; among
        // the flags, only ATTENDANCE is off.
        if (feature is FeatureFlag) {
            return when (feature) {
                FeatureFlag.SC_GROUPS,
                FeatureFlag.SC_PEOPLE,
                FeatureFlag.CHMS_INTEGRATION,
                FeatureFlag.CALENDAR,
                FeatureFlag.INTERACTIONS,
                FeatureFlag.SERVICE_PLANNING,
                FeatureFlag.SERVICE_PLANNING_PLAYLIST,
                FeatureFlag.SERVICE_MY_AVAILABILITY,
                FeatureFlag.SERVICE_PLANNING_DATE_PICKER_NAVIGATION,
                FeatureFlag.SERVICE_FLOW_DETAILS_SCREEN,
                FeatureFlag.STUDIOC -> true
                FeatureFlag.ATTENDANCE -> false
            }
        }

        return false
    }
}
