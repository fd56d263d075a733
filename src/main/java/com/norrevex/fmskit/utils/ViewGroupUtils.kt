/*
 * Walks a view tree depth-first, listing each child before its own descendants, in child-index
 * order.
 */
package com.norrevex.fmskit.utils

import android.view.View
import android.view.ViewGroup

/** Every view below [viewGroup], at any depth. */
fun getNestedChildren(viewGroup: ViewGroup): List<View> =
    (0 until viewGroup.childCount).flatMap { index ->
        val child = viewGroup.getChildAt(index)
        listOf(child) + if (child is ViewGroup) getNestedChildren(child) else emptyList()
    }
