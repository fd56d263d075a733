package mb.android.kits.ministryid

import android.util.Log

/** The kits' log of failures that are handled where they happen. */
object Logging {
    private const val TAG = "MinistryKits"

    fun logError(message: String? = null, error: Throwable? = null) {
        Log.e(TAG, message ?: error?.message ?: "error", error)
    }
}
