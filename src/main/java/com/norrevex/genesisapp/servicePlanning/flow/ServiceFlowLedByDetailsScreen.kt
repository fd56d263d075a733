/*
 * Shows who leads a service flow and the people involved, using the selection held in the
 * activity-scoped ServiceFlowViewModel. Once the view exists, two collectors run against the view
 * lifecycle. One shows or hides the activity name whenever the selected details change. The other
 * rebuilds the sectioned led-by/people list whenever the people list emits, reading the current
 * selected details at that moment. Both write through the nullable binding, so they do nothing
 * once it is null.
 */
package com.norrevex.genesisapp.servicePlanning.flow

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import com.norrevex.genesisapp.R
import com.norrevex.genesisapp.databinding.FragmentServiceFlowLedbyScreenBinding
import com.norrevex.genesisapp.servicePlanning.LedByUserListAdapter
import com.norrevex.genesisapp.servicePlanning.LedByUserListItem
import com.norrevex.genesisapp.shared.GenesisBaseFragment
import com.norrevex.genesisapp.utils.LifecycleUtils

class ServiceFlowLedByDetailsScreen : GenesisBaseFragment() {

    private var binding: FragmentServiceFlowLedbyScreenBinding? = null

    /**
     * Shared with other fragments of the same activity, so a flow selected elsewhere is what this
     * screen reads.
     */
    private val viewModel: ServiceFlowViewModel by activityViewModels()

    /**
     * One adapter instance lives as long as the fragment; each rebuilt list is pushed into it and
     * it is reattached to the RecyclerView.
     */
    private val adapter = LedByUserListAdapter()

    companion object {

        fun newInstance(): ServiceFlowLedByDetailsScreen {
            return ServiceFlowLedByDetailsScreen()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToParent is false because the fragment framework adds the returned root to the
        // container itself.
        binding = FragmentServiceFlowLedbyScreenBinding.inflate(
            inflater,
            container,
            false
        )
        return binding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observers are registered here because viewLifecycleOwner is only available once the view
        // has been created.
        setObservers()
    }

    private fun setObservers() {
        LifecycleUtils.collectLatestOnCreate(viewModel.selectedServiceFlowDetails, viewLifecycleOwner) {
            it?.let { serviceFlowItem ->
                setViewDetails(serviceFlowItem)
            }
        }
        LifecycleUtils.collectLatestOnCreate(viewModel.ledByPeopleUserList, viewLifecycleOwner) {
            it?.let { peopleUserList ->
                viewModel.selectedServiceFlowDetails.value?.responsible?.let { responsible ->
                    val ledByUserList = ArrayList<LedByUserListItem>().apply {
                        add(LedByUserListItem.Header.fromApi(getString(R.string.led_by)))
                        add(
                            LedByUserListItem.LedByUserDetails.fromApi(
                                viewModel.selectedServiceFlowDetails.value?.ledBy?.id,
                                responsible,
                                viewModel.selectedServiceFlowDetails.value?.ledBy?.image
                            )
                        )
                        add(LedByUserListItem.Header.fromApi(getString(R.string.people)))
                        addAll(peopleUserList)
                    }
                    showLedByUserList(ledByUserList)
                } ?: run {
                    // Without a responsible person only the people section is shown
                    val ledByUserList = ArrayList<LedByUserListItem>().apply {
                        add(LedByUserListItem.Header.fromApi(getString(R.string.people)))
                        addAll(peopleUserList)
                    }
                    showLedByUserList(ledByUserList)
                }
            }
        }
    }

    private fun showLedByUserList(ledByUserList: ArrayList<LedByUserListItem>) {
        // Skips the update when the view binding is absent.
        binding?.let {
            adapter.setLedByUserList(ledByUserList)
            it.rvLedByUserList.adapter = adapter
        }
    }

    private fun setViewDetails(flowDetails: ServiceFlowItem?) {
        binding?.let { binding ->
            val visibility =
                if (flowDetails?.activity?.activityName.isNullOrEmpty()) View.GONE else View.VISIBLE
            binding.txtEventDate.visibility = visibility
            binding.txtEventDate.text = flowDetails?.activity?.activityName ?: ""
        }
    }
}
