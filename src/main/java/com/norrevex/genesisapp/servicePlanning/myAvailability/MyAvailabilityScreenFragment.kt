/*
 * Shows the availability list for one tab, which newInstance fixes through the fragment arguments
 * and onCreate reads back. Data comes from the activity-scoped view model's
 * myAvailabilityListFlow, collected once the view exists. Each CallState either fills the adapter
 * and shows the list, or shows the error text. Tapping a row opens the add screen in the host
 * activity, which must be a MyAvailabilityActivity. On resume, the list is reloaded when the
 * shared companion flag or the view model's per-tab flag asks for it.
 */
package com.norrevex.genesisapp.servicePlanning.myAvailability

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.activityViewModels
import com.norrevex.fmskit.network.CallState
import com.norrevex.genesisapp.databinding.FragmentMyAvailabilityScreenBinding
import com.norrevex.genesisapp.shared.GenesisBaseFragment
import com.norrevex.genesisapp.utils.LifecycleUtils

class MyAvailabilityScreenFragment : GenesisBaseFragment() {

    companion object {
        const val ARG_TYPE = "type"

        /**
         * Shared by all instances: the first fragment to resume with a type clears it, so only
         * that tab refreshes because of it.
         */
        var refreshOnResume = false

        @JvmStatic
        fun newInstance(type: MyAvailabilityViewModel.MyAvailabilityTab) = MyAvailabilityScreenFragment().apply {
            arguments = Bundle().apply {
                putSerializable(ARG_TYPE, type)
            }
        }
    }

    private var binding: FragmentMyAvailabilityScreenBinding? = null

    val clickTypeItemListener: (MyAvailabilityListItem.MyAvailabilityItem) -> Unit = { myAvailabilityItem ->
        (requireActivity() as MyAvailabilityActivity).openAddMyAvailabilityFragment(myAvailabilityItem)
    }

    private val viewmodel: MyAvailabilityViewModel by activityViewModels()

    private val adapter = MyAvailabilityAdapter(clickTypeItemListener)

    private var type: MyAvailabilityViewModel.MyAvailabilityTab? = null
    override fun onResumedAndNotHidden() {
        super.onResumedAndNotHidden()
        // The tab strip is shown only when more than one tab is available; a null tab list counts
        // as zero.
        viewmodel.configToolbarAndTab(true, (viewmodel.tabsToShow.value?.size ?: 0) > 1)

        type?.also {
        if(refreshOnResume || viewmodel.refreshListOnResume[it] == true) {
            refreshOnResume=false
            viewmodel.refreshList(it)
        }
        }


    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (arguments ?: savedInstanceState)?.also {
            // Falls back to the saved state when the arguments are null; the throw happens only
            // when both are null.
            type = it.getSerializable(ARG_TYPE) as MyAvailabilityViewModel.MyAvailabilityTab?
        } ?: throw IllegalArgumentException("Fragment arguments are missing, use newInstance function.")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putSerializable(ARG_TYPE, type)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentMyAvailabilityScreenBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setObservers()
        binding?.rvMyAvailabilityList?.adapter=adapter
    }

    private fun setObservers() {
        LifecycleUtils.collectLatestOnCreate(viewLifecycleOwner, viewmodel.myAvailabilityListFlow) {
            setDataView(it)
        }
    }


    private fun setDataView(callState: CallState<out List<MyAvailabilityListItem>>) {
        binding?.also { binding ->
            binding.rvMyAvailabilityList.isVisible  = callState is CallState.Success<*>
            binding.txtMyAvailabilityEmptyMessage.isVisible  = callState is CallState.Error
            if(callState is CallState.Success) {
                adapter.setMyAvailabilityItemList(callState.data)
            }
            if(callState is CallState.Error) {
                binding.txtMyAvailabilityEmptyMessage.text  = callState.error
            }
        }
    }

}
