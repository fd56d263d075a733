/*
 * Shows the rehearsals of one service-planning event as a list, fed by the pager view model that
 * the host activity shares. onCreate restores the event from the arguments or saved state, and
 * onCreateView inflates the binding. onViewCreated then attaches the adapter and starts collecting
 * selectedRehearsalsList on the view lifecycle. A successful non-empty result fills the adapter,
 * while an empty result or an error swaps the list for the empty-state text.
 */
package com.norrevex.genesisapp.servicePlanning

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import com.norrevex.fmskit.network.CallState
import com.norrevex.genesisapp.databinding.FragmentServicePlanningRehearsalListBinding
import com.norrevex.genesisapp.servicePlanning.eventPager.ServicePlanningEventPagerViewModel
import com.norrevex.genesisapp.shared.GenesisBaseFragment
import com.norrevex.genesisapp.utils.LifecycleUtils

class ServicePlanningRehearsalListFragment : GenesisBaseFragment() {

    /**
     * Scoped to the host activity, so every fragment in the event pager reads the same
     * selectedRehearsalsList.
     */
    private val viewmodel: ServicePlanningEventPagerViewModel by activityViewModels()
    private var event: ServicePlanningListItem.Event? = null
    private var binding: FragmentServicePlanningRehearsalListBinding? = null
    /**
     * Created on first use in onViewCreated and kept on the fragment, so a recreated view
     * reattaches the same adapter with its existing items.
     */
    private val adapter: EventListAdapter by lazy {
        EventListAdapter()
    }

    companion object {
        const val EVENT_DETAILS = "EVENT_DETAILS"

        fun newInstance(event: ServicePlanningListItem.Event): ServicePlanningRehearsalListFragment {
            val fragment = ServicePlanningRehearsalListFragment()
            val args = Bundle()
            args.putParcelable(EVENT_DETAILS, event)
            fragment.arguments = args
            return fragment
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments win; saved state is read only when the fragment was created without arguments.
        val bundle = arguments ?: savedInstanceState
        bundle?.let {
            // API 33 and later use the typed lookup; older versions cast the untyped result,
            // leaving event null when the stored value is another type.
            event = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getParcelable(EVENT_DETAILS, ServicePlanningListItem.Event::class.java)
            } else {
                @Suppress("DEPRECATION")
                it.getParcelable<Parcelable>(EVENT_DETAILS) as? ServicePlanningListItem.Event
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(EVENT_DETAILS, event)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        binding = FragmentServicePlanningRehearsalListBinding.inflate(inflater,container,false)
        return binding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding?.rvRehearsalList?.adapter = adapter
        setObservers()
    }

    private fun setObservers(){
        // Collection is tied to viewLifecycleOwner, matching the binding created in onCreateView
        // rather than the fragment's own lifetime.
        LifecycleUtils.collectLatestOnCreate(viewLifecycleOwner, viewmodel.selectedRehearsalsList) {
            when (it) {
                is CallState.Loading -> { }
                is CallState.Success -> {
                    // For an empty success only the empty view is shown, and the adapter keeps
                    // whatever items it held before.
                    toggleEmptyState(it.data.isEmpty())
                    if(it.data.isNotEmpty()){
                        adapter.setServicePlanningEventItemList(it.data)
                    }
                }
                is CallState.Error -> {
                    toggleEmptyState(true)
                    // The error replaces the empty view's text, and no later Success resets it.
                    binding?.txtEmptyView?.setText(it.error)
                }
            }
        }
    }

    private fun toggleEmptyState(show: Boolean) {
        binding?.apply {
            // show=true hides the list and shows txtEmptyView, false does the reverse, so exactly
            // one of the two is visible.
            rvRehearsalList.visibility = if (!show) View.VISIBLE else View.GONE
            txtEmptyView.visibility = if (!show) View.GONE else View.VISIBLE
        }
    }
}
