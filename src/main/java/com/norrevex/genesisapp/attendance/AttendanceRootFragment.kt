/*
 * Hosts the attendance page. On first creation it puts an AttendanceGroupsFragment into its
 * container as a child fragment. Each time the page is resumed and not hidden, it asks the
 * activity-scoped AttendanceViewModel to refresh.
 */
package com.norrevex.genesisapp.attendance

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import com.norrevex.genesisapp.R
import com.norrevex.genesisapp.databinding.FragmentAttendanceRootBinding
import com.norrevex.genesisapp.shared.GenesisBaseFragment

/** The attendance page of the menu item [PAGE_ID]: hosts the groups list and fetches the groups when shown. */
class AttendanceRootFragment : GenesisBaseFragment() {
    /**
     * Scoped to the activity, so this fragment and any other fragment of the same activity that
     * asks for it get one instance.
     */
    val viewmodel: AttendanceViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentAttendanceRootBinding.inflate(inflater, container, false).root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only on first creation: after recreation the child fragment manager restores the groups
        // fragment itself, and replacing it again would drop that fragment's saved state.
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction()
                .replace(R.id.attendanceRootContainer, AttendanceGroupsFragment.newInstance()).commit()
        }
    }

    override fun onResumedAndNotHidden() {
        super.onResumedAndNotHidden()
        // Runs on every return to the page, not only the first, so the groups are refetched each
        // time it is shown.
        viewmodel.refresh()
    }

    companion object {
        const val PAGE_ID = "pageId"

        fun newInstance(pageId: String) = AttendanceRootFragment().apply { arguments = bundleOf(PAGE_ID to pageId) }
    }
}
