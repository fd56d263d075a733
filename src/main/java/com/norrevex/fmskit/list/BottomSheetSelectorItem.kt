package com.norrevex.fmskit.list

/**
 * One row of a [BottomSheetSelectorFragment]: the text shown, whether it is the current choice, the value it
 * stands for, an optional icon, and whether it can be tapped.
 */
data class BottomSheetSelectorItem<T>(
    val name: String,
    val isSelected: Boolean,
    val value: T? = null,
    val iconId: Int? = null,
    val isEnabled: Boolean = true
)
