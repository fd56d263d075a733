/*
 * Lists the app's switchable features as enum constants, each carrying the preference key, display
 * title and description that the Feature interface requires. Providers such as
 * MinistryOneFeatureFlagProvider read fromM1FeatureFlagEndpoint to choose a default, and
 * defaultDebugValue falls back to true when a constant leaves it out.
 */
package com.norrevex.genesisapp.features

/**
 * Each key must be unique across constants, because MinistryOneFeatureFlagProvider stores and
 * reads the on/off state in one preferences file keyed by it, so two flags sharing a key would
 * share their state.
 */
enum class FeatureFlag(
    override val key: String,
    override val title: String,
    override val explanation: String,
    override val fromM1FeatureFlagEndpoint: Boolean,
    override val defaultDebugValue: Boolean = true
) : Feature {
    /**
     * The first four flags set fromM1FeatureFlagEndpoint to true, so with no stored value
     * MinistryOneFeatureFlagProvider reports them as off.
     */
    SC_GROUPS(key = "feature.groups",
        title = "Groups",
        explanation = "Enables Group features for the People screens.",
        fromM1FeatureFlagEndpoint = true, defaultDebugValue = true),
    SC_PEOPLE(key = "feature.people",
        title = "People",
        explanation = "Enables People features for the People screens.",
        fromM1FeatureFlagEndpoint = true, defaultDebugValue = true),
    CHMS_INTEGRATION(key = "feature.chmsintegration",
        title = "chMS Integration",
        explanation = "Enables chMS Integration screens/features.",
        fromM1FeatureFlagEndpoint = true, defaultDebugValue = true),
    CALENDAR(key = "feature.calendar",
        title = "M1 Calendar",
        explanation = "Enables M1 Calendar screens/features.",
        fromM1FeatureFlagEndpoint = true, defaultDebugValue = true),
    /**
     * The remaining flags set fromM1FeatureFlagEndpoint to false, so with no stored value they
     * read as on in MinistryOneFeatureFlagProvider.
     */
    INTERACTIONS(key = "feature.interactions",
        title = "Interactions",
        explanation = "Enables CHMS Interactions module.",
        fromM1FeatureFlagEndpoint = false, defaultDebugValue = true),
    SERVICE_PLANNING(key = "feature.servicePlanning",
        title = "Service Planning",
        explanation = "Enables Service Planning module.",
        fromM1FeatureFlagEndpoint = false, defaultDebugValue = true),
    SERVICE_PLANNING_PLAYLIST(key = "feature.servicePlanningPlaylist",
        title = "Service Planning - Playlist",
        explanation = "Enables Service Planning module.",
        fromM1FeatureFlagEndpoint = false, defaultDebugValue = true),
    SERVICE_MY_AVAILABILITY(key = "feature.servicePlanningMyAvailability",
        title = "Service Planning - My Availability",
        explanation = "Enables Service Planning module.",
        fromM1FeatureFlagEndpoint = false, defaultDebugValue = true),
    SERVICE_PLANNING_DATE_PICKER_NAVIGATION(key = "feature.servicePlanningDatePickerNavigation",
        title = "Service Planning - Date Picker Navigation",
        explanation = "Enables Service Planning module.",
        fromM1FeatureFlagEndpoint = false, defaultDebugValue = true),
    SERVICE_FLOW_DETAILS_SCREEN(key = "feature.serviceFlowDetails",
        title = "Service Planning - Flow Details",
        explanation = "Enables Service Planning module.",
        fromM1FeatureFlagEndpoint = false, defaultDebugValue = true),
    STUDIOC(key = "feature.studioc",
        title = "StudioC",
        explanation = "Enables StudioC module.",
        fromM1FeatureFlagEndpoint = false, defaultDebugValue = true),
    /**
     * Adding a constant needs a matching branch in
     * ReleaseBaselineFeatureFlagProvider.isFeatureEnabled, whose when over this enum has no else
     * and will not compile without one.
     */
    ATTENDANCE(key = "feature.attendance",
        title = "Attendance",
        explanation = "Enables Attendance module.",
        fromM1FeatureFlagEndpoint = false, defaultDebugValue = true),
}
