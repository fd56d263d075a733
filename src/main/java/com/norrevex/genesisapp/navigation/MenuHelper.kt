package com.norrevex.genesisapp.navigation

import com.norrevex.genesisapp.models.Config
import mb.android.kits.kmm.shared.config.pages.ContentType

/** Finds the modules of the project config's menu. */
object MenuHelper {
    fun servicePlanningModule(): ContentType.ServicePlanning? =
        Config.projectConfig.menu.firstNotNullOfOrNull { it.contentType as? ContentType.ServicePlanning }
}
