/*
 * Starts a collection in the owner's lifecycleScope that repeatOnLifecycle restarts each time the
 * owner reaches CREATED and cancels when it falls below. The other two functions only reorder the
 * arguments or offer an extension form.
 */
package com.norrevex.genesisapp.utils

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/** Collects a flow's latest values while a lifecycle owner is at least created. */
object LifecycleUtils {
    fun <T> collectLatestOnCreate(flow: Flow<T>, owner: LifecycleOwner, action: suspend (T) -> Unit) {
        owner.lifecycleScope.launch {
            // collectLatest cancels an action still running when a newer value arrives, so an
            // action can be cut off partway.
            owner.repeatOnLifecycle(Lifecycle.State.CREATED) {
                flow.collectLatest(action)
            }
        }
    }

    fun <T> collectLatestOnCreate(owner: LifecycleOwner, flow: Flow<T>, action: suspend (T) -> Unit) =
        collectLatestOnCreate(flow, owner, action)

    /**
     * Compiled, this extension has the same parameters as the (flow, owner, action) function, so
     * it needs its own JVM name.
     */
    @JvmName("collectLatestOnCreateOf")
    fun <T> Flow<T>.collectLatestOnCreate(owner: LifecycleOwner, action: suspend (T) -> Unit) =
        collectLatestOnCreate(this, owner, action)
}
