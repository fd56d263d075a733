package com.norrevex.genesisapp.utils

import android.content.res.Resources
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.norrevex.genesisapp.GenesisAppApplication
import kotlin.math.roundToInt

/** The app's string [id], for code that has no context at hand. */
fun getString(@StringRes id: Int): String = GenesisAppApplication.getInstance().getString(id)

@JvmName("getStringOfId")
fun Int.getString(): String = getString(this)

fun getColor(@ColorRes id: Int): Int = ContextCompat.getColor(GenesisAppApplication.getInstance(), id)

/** This many density-independent pixels in screen pixels. */
fun Int.toPx(): Int = (this * Resources.getSystem().displayMetrics.density).roundToInt()
