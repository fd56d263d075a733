package com.norrevex.genesisapp.helpers

import android.util.Log

/** The app's log of failures that are handled where they happen. */
object Logging {
    private const val TAG = "GenesisApp"

    fun logException(exception: Throwable?) {
        Log.e(TAG, exception?.message ?: "exception", exception)
    }
}
