/*
 * Displays the files of one service-planning event as a list, reading them from the
 * activity-scoped ServicePlanningEventPagerViewModel rather than loading them itself. Once the
 * view exists, the adapter is attached and the shared selectedServiceFileList flow is collected;
 * each emitted CallState switches the screen between the list and an error message. Tapping a file
 * row passes it through clickListener to ServicePlanningFileHandler, which opens it against the
 * host activity.
 */
package com.norrevex.genesisapp.servicePlanning.files

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.activityViewModels

import com.norrevex.fmskit.network.CallState
import com.norrevex.genesisapp.databinding.FragmentServicePlanningFilesListBinding
import com.norrevex.genesisapp.servicePlanning.eventPager.ServicePlanningEventPagerViewModel
import com.norrevex.genesisapp.shared.GenesisBaseFragment
import com.norrevex.genesisapp.utils.LifecycleUtils

class ServicePlanningFilesScreen : GenesisBaseFragment()
{
    private var binding: FragmentServicePlanningFilesListBinding? = null
    /**
     * Scoped to the host activity, so this screen reads the same instance as any other fragment of
     * that activity that asks for it.
     */
    private val viewmodel: ServicePlanningEventPagerViewModel by activityViewModels()

    /**
     * Must stay above adapter, because properties initialize in declaration order and the adapter
     * would otherwise get an unset listener; fileHandler is only read when a row is tapped, after
     * construction.
     */
    val clickListener: (item: ServicePlanningFilesListItem.File) -> Unit = {
        activity?.apply {
            // Skipped when the fragment is detached, since activity is then null.
            fileHandler.openFile(this, it)
        }
    }

    private val fileHandler = ServicePlanningFileHandler()
    private val adapter: ServicePlanningFilesListAdapter = ServicePlanningFilesListAdapter(clickListener)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        binding = FragmentServicePlanningFilesListBinding.inflate(inflater, container, false)

        return binding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)

        binding?.servicePlanningFilesList?.adapter = adapter

        setObservers()
    }

    private fun setObservers()
    {
        // Uses viewLifecycleOwner so collection follows the view's lifecycle rather than the
        // fragment's.
        LifecycleUtils.collectLatestOnCreate(viewmodel.selectedServiceFileList, viewLifecycleOwner) {
            when (it)
            {
                is CallState.Success ->
                {
                    showItems(it.data)
                }

                is CallState.Error ->
                {
                    showErrorView(it.error)
                }

                // Loading changes nothing, so whatever list or error was showing stays visible.
                CallState.Loading ->
                {
                }
            }
        }
    }

    private fun showItems(items: List<ServicePlanningFilesListItem>)
    {
        binding?.apply {
            servicePlanningFilesList.visibility = View.VISIBLE
            servicePlanningFilesErrorMessage.visibility = View.GONE

            adapter.setItems(items)
        }
    }

    private fun showErrorView(error: String)
    {
        binding?.apply {
            servicePlanningFilesErrorMessage.visibility = View.VISIBLE
            servicePlanningFilesList.visibility = View.GONE

            servicePlanningFilesErrorMessage.text = error
        }
    }

    companion object
    {
        const val EVENT_ID_ARG = "eventId"

        // Puts eventId in the arguments Bundle under EVENT_ID_ARG, which Android keeps when it
        // recreates the fragment.
        fun newInstance(eventId: String): ServicePlanningFilesScreen
        {
            return ServicePlanningFilesScreen().apply {
                arguments = Bundle().apply {
                    putString(EVENT_ID_ARG, eventId)
                }
            }
        }
    }
}
