package com.norrevex.genesisapp.features

interface FeatureFlagProvider {
    /** The lower the number, the earlier [RuntimeBehavior] asks this provider. */
    val priority: Int

    fun enableForBuild(feature: Feature): Boolean

    fun hasFeature(feature: Feature): Boolean

    fun isFeatureEnabled(feature: Feature): Boolean
}
