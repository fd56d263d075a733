/*
 * Starts the app: it records itself for getInstance, loads the project config and image loading,
 * and installs the feature-flag providers; its theme colours come from Config.
 */
package com.norrevex.genesisapp

import com.norrevex.FmsApplication
import com.norrevex.genesisapp.features.MinistryOneFeatureFlagProvider
import com.norrevex.genesisapp.features.ReleaseBaselineFeatureFlagProvider
import com.norrevex.genesisapp.features.RuntimeBehavior
import com.norrevex.genesisapp.helpers.PicassoManager
import com.norrevex.genesisapp.models.Config

class GenesisAppApplication : FmsApplication() {
    /**
     * A getter, so the colour is read from Config on each access.
     */
    override val iconColor: Int get() = Config.themeColors.iconColor
    override val primaryTextColor: Int get() = Config.themeColors.primaryTextColor
    override val secondaryTextColor: Int get() = Config.themeColors.secondaryTextColor

    override fun onCreate() {
        // Set before super.onCreate so getInstance works during it; called before onCreate, it
        // throws because the lateinit is unset.
        instance = this
        super.onCreate()
        Config.loadProjectConfig()
        PicassoManager.initialize()
        RuntimeBehavior.clearFeatureFlagProviders()
        RuntimeBehavior.addProvider(MinistryOneFeatureFlagProvider(this))
        RuntimeBehavior.addProvider(ReleaseBaselineFeatureFlagProvider())
    }

    companion object {
        private lateinit var instance: GenesisAppApplication

        @JvmStatic
        fun getInstance(): GenesisAppApplication = instance
    }
}
