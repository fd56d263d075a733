/*
 * Shows a service planning welcome screen for one page id, with a message and a button to
 * continue. newInstance puts the page id in the arguments, onCreate reads it back, and
 * onCreateView inflates the binding that onViewCreated then fills. The button records in
 * preferences that the welcome was shown, then swaps this screen for the tabs screen of the same
 * page id.
 */
package com.norrevex.genesisapp.servicePlanning

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.norrevex.genesisapp.R
import com.norrevex.genesisapp.databinding.FragmentWelcomeServicePlanningInstructionScreenBinding
import com.norrevex.genesisapp.navigation.MenuHelper
import com.norrevex.genesisapp.servicePlanning.db.ServicePlanningPreferencesUtils
import com.norrevex.genesisapp.shared.GenesisBaseFragment

class   ServicePlanningWelcomeScreenFragment : GenesisBaseFragment() {

    /**
     * Set in onCreateView and read in onViewCreated, which returns early if it is still null.
     */
    private var binding: FragmentWelcomeServicePlanningInstructionScreenBinding? = null
    private var pageId: String? = null

    companion object {
        const val PAGE_ID_KEY = "pageId"
        /**
         * The page id is kept in the arguments bundle so onCreate can read it after the fragment
         * is recreated.
         */
        fun newInstance(pageId: String) : ServicePlanningWelcomeScreenFragment {
            val fragment = ServicePlanningWelcomeScreenFragment()

            val arguments = Bundle()
            arguments.putString(PAGE_ID_KEY, pageId)
            fragment.arguments = arguments

            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments survive recreation, so savedInstanceState is read only when the fragment has
        // no arguments. onSaveInstanceState stores null, so that path leaves pageId null.
        val extras = arguments ?: savedInstanceState
        extras?.let {
            pageId = it.getString(PAGE_ID_KEY, null)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no page id the view stays as inflated: no message and no click listener, so the
        // button does nothing.
        val pageId = this.pageId ?: return
        val binding = this.binding ?: return
        // A null module gives a null text, which the TextView shows as empty.
        binding.txtInstructionNotes.text = MenuHelper.servicePlanningModule()?.volunteerWelcomeMessage
        binding.btnGetStartedServicePlanning.setOnClickListener {
            // The shown flag is saved before the transaction.
            ServicePlanningPreferencesUtils.setServicePlanningWelcomeMessageShown()

            // Replace without addToBackStack, so back does not return here. The transaction uses
            // the activity's fragment manager, so frameContainer must be in the activity layout.
            requireActivity().supportFragmentManager
                .beginTransaction()
                .replace(
                    R.id.frameContainer,
                    ServicePlanningTabsFragment.newInstance(pageId)
                )
                .commit()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The page id is taken from the fragment arguments, so none is kept here
        outState.putString(PAGE_ID_KEY, null)
        super.onSaveInstanceState(outState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        binding = FragmentWelcomeServicePlanningInstructionScreenBinding.inflate(inflater, container, false)
        return binding!!.root
    }
}
