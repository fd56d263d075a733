package com.norrevex

import mb.android.kits.sccrm.SimpleChurchApplication

/**
 * The fms kit's Application base: the app is the kit's appearance, the colours its views are themed with.
 */
abstract class FmsApplication : SimpleChurchApplication() {
    abstract val iconColor: Int
    abstract val primaryTextColor: Int
    abstract val secondaryTextColor: Int

    companion object {
        @JvmStatic
        fun appearance(): FmsApplication = application as FmsApplication
    }
}
