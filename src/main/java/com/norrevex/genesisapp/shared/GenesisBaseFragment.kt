package com.norrevex.genesisapp.shared

import androidx.fragment.app.Fragment

/**
 * The app's fragments. [onResumedAndNotHidden] runs whenever the fragment becomes visible to the user (resumed and
 * not hidden), [onPausedOrHidden] when it stops being so (paused, or hidden while resumed).
 */
open class GenesisBaseFragment : Fragment() {

    open fun onResumedAndNotHidden() {}

    open fun onPausedOrHidden() {}

    override fun onResume() {
        super.onResume()
        if (!isHidden) onResumedAndNotHidden()
    }

    override fun onPause() {
        // A hidden fragment was already told when it was hidden.
        if (!isHidden) onPausedOrHidden()
        super.onPause()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!isResumed) return
        if (hidden) onPausedOrHidden() else onResumedAndNotHidden()
    }
}
