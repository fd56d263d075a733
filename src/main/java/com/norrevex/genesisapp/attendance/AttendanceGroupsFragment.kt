/*
 * Lists attendance groups under a search box. The view model is scoped to the host activity, so
 * its state outlives this fragment's view. Each text change goes to setSearchText. The groups and
 * emptyGroupsStateVisible flows are collected against the view lifecycle, feeding the adapter and
 * the empty-text view.
 */
package com.norrevex.genesisapp.attendance

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import com.norrevex.genesisapp.databinding.FragmentAttendanceGroupsBinding
import com.norrevex.genesisapp.shared.GenesisBaseFragment
import com.norrevex.genesisapp.utils.LifecycleUtils
import com.norrevex.genesisapp.utils.ViewUtils
import com.norrevex.genesisapp.utils.applyTheme

class AttendanceGroupsFragment: GenesisBaseFragment() {
    private lateinit var binding: FragmentAttendanceGroupsBinding
    val viewmodel : AttendanceViewModel by activityViewModels()
    /**
     * The adapter is made once per fragment instance and reattached to the list each time the view
     * is recreated.
     */
    val adapter = AttendanceGroupsAdapter()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentAttendanceGroupsBinding.inflate(inflater, container, false).apply {
            attendanceGroupsList.apply {
                layoutManager = LinearLayoutManager(context)
                adapter = this@AttendanceGroupsFragment.adapter
            }
            attendanceGroupSearch.applyTheme()
            attendanceGroupSearch.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                // Submit is consumed and does nothing, since the search text is already sent on
                // every change.
                override fun onQueryTextSubmit(query: String): Boolean = true
                override fun onQueryTextChange(newText: String): Boolean {
                    viewmodel.setSearchText(newText)
                    return true

                }
            })

        }

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A null list from the view model is shown as no rows.
        LifecycleUtils.collectLatestOnCreate(viewmodel.groups, viewLifecycleOwner) { list ->
            adapter.updateItems(list ?: emptyList())
        }
        LifecycleUtils.collectLatestOnCreate(viewmodel.emptyGroupsStateVisible, viewLifecycleOwner) { visible ->
            with(ViewUtils) {
                // setVisibleIf comes from ViewUtils, so it is only reachable inside this with
                // block.
                binding.attendanceGroupsEmptyText.setVisibleIf(visible)
            }
        }
    }

    companion object {
        fun newInstance() = AttendanceGroupsFragment()
    }

}
