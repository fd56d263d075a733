package com.norrevex.genesisapp.utils

import android.view.View

object ViewUtils {
    /** Shown when [visible], else gone. */
    fun View.setVisibleIf(visible: Boolean) {
        visibility = if (visible) View.VISIBLE else View.GONE
    }
}
