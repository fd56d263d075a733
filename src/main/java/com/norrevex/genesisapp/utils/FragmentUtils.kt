/*
 * Extension helpers that start an activity for a result from a fragment, or from an activity when
 * the fragment is null. They also add a fragment to the back stack only when the top entry lacks
 * the same tag.
 */
package com.norrevex.genesisapp.utils

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

fun Fragment?.startActivityWithResult(
    activityFallback: Activity? = null,
    intent: Intent,
    requestCode: Int
) {
    if (this != null) {
        startActivityForResult(intent, requestCode)
    } else {
        activityFallback?.startActivityForResult(intent, requestCode)
    }
}

fun FragmentTransaction.addToBackstackNoDupe(manager: FragmentManager, containerViewId: Int, fragment: Fragment, tag: String) =
    if (manager.backstackTopHasTag(tag)) this
    else add(containerViewId, fragment).addToBackStack(tag)

/**
 * An empty back stack counts as no match.
 */
fun FragmentManager.backstackTopHasTag(tag: String) = if (backStackEntryCount == 0) false
else getBackStackEntryAt(backStackEntryCount - 1).name == tag
