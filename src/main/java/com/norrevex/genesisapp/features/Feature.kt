package com.norrevex.genesisapp.features

/**
 * A switch that [RuntimeBehavior] answers from its [FeatureFlagProvider]s: a [FeatureFlag] of the product, or a
 * [DebugSetting] for development builds.
 */
sealed interface Feature {
    val key: String
    val title: String
    val explanation: String
    val fromM1FeatureFlagEndpoint: Boolean
    val defaultDebugValue: Boolean
}

/**
 * Settings for development builds only; none is defined yet.
 */
enum class DebugSetting(
    override val key: String,
    override val title: String,
    override val explanation: String,
    override val fromM1FeatureFlagEndpoint: Boolean = false,
    override val defaultDebugValue: Boolean = false
) : Feature
