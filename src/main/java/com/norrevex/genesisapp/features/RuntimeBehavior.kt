package com.norrevex.genesisapp.features

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Answers whether a [Feature] is on: the first provider, by priority, that serves the feature in this build and
 * has it, decides. With no such provider the feature is off.
 */
object RuntimeBehavior {
    private val providers = CopyOnWriteArrayList<FeatureFlagProvider>()

    fun addProvider(provider: FeatureFlagProvider) {
        providers.add(provider)
    }

    fun clearFeatureFlagProviders() {
        providers.clear()
    }

    fun isFeatureEnabled(feature: Feature): Boolean {
        return providers.sortedBy { it.priority }
            .firstOrNull { it.enableForBuild(feature) && it.hasFeature(feature) }
            ?.isFeatureEnabled(feature) ?: false
    }
}
