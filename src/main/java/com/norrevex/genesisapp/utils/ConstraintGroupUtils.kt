/*
 * Sets alpha or enabled on each view a ConstraintLayout Group references, finding the views by id
 * in the group's parent.
 */
package com.norrevex.genesisapp.utils

import android.view.View
import androidx.constraintlayout.widget.Group

/** Applies a setting to every view a constraint [Group] references. */
object ConstraintGroupUtils {
    fun setAlphaForAll(group: Group, alpha: Float) {
        referencedViews(group).forEach { it.alpha = alpha }
    }

    fun setEnabledForAll(group: Group, enabled: Boolean) {
        referencedViews(group).forEach { it.isEnabled = enabled }
    }

    /**
     * A group with no View parent, or an id with no view under it, is skipped, so the call does
     * nothing rather than failing.
     */
    private fun referencedViews(group: Group): List<View> {
        val parent = group.parent as? View ?: return emptyList()
        return group.referencedIds.toList().mapNotNull { parent.findViewById<View>(it) }
    }
}
