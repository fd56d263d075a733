/*
 * Hosts one event's service-planning screens in a child container and lets the user step to the
 * previous or next event in a list. The creation arguments supply the starting event and the
 * optional list, which are passed to a view model shared across the activity. The arrow buttons
 * and swipe-to-refresh call into that view model. Each successful result from its detail flow
 * updates the date label and rebuilds the child stack for the new event, keeping any open menu
 * screen. The back button pops menu screens first and only then hands the press to the activity.
 */
package com.norrevex.genesisapp.servicePlanning.eventPager

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.activityViewModels
import com.norrevex.fmskit.network.CallState
import com.norrevex.genesisapp.R
import com.norrevex.genesisapp.databinding.FragmentServiceplanningEventPagerBinding
import com.norrevex.genesisapp.features.FeatureFlag
import com.norrevex.genesisapp.features.RuntimeBehavior
import com.norrevex.genesisapp.servicePlanning.ServicePlanningAssignmentUserListFragment
import com.norrevex.genesisapp.servicePlanning.ServicePlanningListItem
import com.norrevex.genesisapp.servicePlanning.ServicePlanningRehearsalListFragment
import com.norrevex.genesisapp.servicePlanning.files.ServicePlanningFilesScreen
import com.norrevex.genesisapp.servicePlanning.flow.ServiceFlowListFragment
import com.norrevex.genesisapp.shared.GenesisBaseFragment
import com.norrevex.genesisapp.utils.LifecycleUtils

/**Host fragment for [ServicePlanningEventFragment] that provides forward and back date pagination */
class ServicePlanningEventPagerFragment : GenesisBaseFragment() {
    private var binding: FragmentServiceplanningEventPagerBinding? = null
    /**
     * Scoped to the activity, so the pager state lives across recreations of this fragment and is
     * shared with other fragments of the same activity.
     */
    private val viewmodel: ServicePlanningEventPagerViewModel by activityViewModels()
    /**
     * Read from the arguments in onCreate and written to the saved state under the same keys.
     */
    var currentEvent: ServicePlanningListItem.Event? = null
    var eventList: ArrayList<ServicePlanningListItem.Event>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If there are no arguments the whole block is skipped, so neither the check below nor the
        // view model setup runs.
        arguments?.also { bundle ->
            currentEvent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                bundle.getParcelable("event", ServicePlanningListItem.Event::class.java)
            } else {
                // Before API 33 the untyped getter is used with a safe cast, so a value of the
                // wrong type becomes null rather than throwing.
                bundle.getParcelable<Parcelable>("event") as? ServicePlanningListItem.Event
            }

            // A missing "event", or one of the wrong type, stops creation here.
            if (currentEvent == null) {
                throw RuntimeException("Use ServicePlanningEventPagerFragment.newInstance function to instantiate fragment.")
            }
            eventList = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                bundle.getParcelableArrayList("EVENT_LIST", ServicePlanningListItem.Event::class.java)
            } else {
                bundle.getParcelableArrayList<ServicePlanningListItem.Event>("EVENT_LIST")
            }
            // A null list leaves the view model's list unchanged; the current event is still set.
            eventList?.let { viewmodel.setEventList(it) }
            currentEvent?.let { viewmodel.setCurrentEvent(it) }
        }
        // Set once for the fragment, as the child fragment manager outlives a recreated view.
        setToolbarTitleOnBackPress()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("event", currentEvent)
        outState.putParcelableArrayList("EVENT_LIST", eventList)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        binding = FragmentServiceplanningEventPagerBinding.inflate(inflater, container, false)

        return binding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as ServicePlanningEventActivity).setupToolbarTitle(R.string.service)
        // Attach observers
        setObservable()
        // Handle back press
        handleBackPress()

        binding?.apply {
            servicePlanningEventLeft.setOnClickListener {
                viewmodel.previousEvent()
            }

            // Hide left and right arrows if flag is Off
            servicePlanningEventRight.visibility =
                if (RuntimeBehavior.isFeatureEnabled(FeatureFlag.SERVICE_PLANNING_DATE_PICKER_NAVIGATION)) View.VISIBLE else View.GONE
            servicePlanningEventLeft.visibility =
                if (RuntimeBehavior.isFeatureEnabled(FeatureFlag.SERVICE_PLANNING_DATE_PICKER_NAVIGATION)) View.VISIBLE else View.GONE

            servicePlanningEventRight.setOnClickListener {
                viewmodel.nextEvent()
            }

            // The safe call allows for a binding where this view may be absent, so refresh is then
            // unavailable.
            swipeToRefresh?.setOnRefreshListener {
                viewmodel.refreshServicePlanningDetails()
            }
        }
    }

    private fun handleBackPress() {
        val backPressedDispatcher = requireActivity().onBackPressedDispatcher
        // Tied to viewLifecycleOwner, so the callback is removed when the view is destroyed and is
        // not stacked by later onViewCreated calls.
        backPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Any menu screen on the child back stack is popped first.
                    if (childFragmentManager.backStackEntryCount > 0) {
                        childFragmentManager.popBackStack()
                    } else {
                        // With the stack empty, the callback disables itself before forwarding.
                        // Otherwise the activity's back handling would reach this callback again
                        // instead of leaving the screen.
                        isEnabled = false
                        (activity as ServicePlanningEventActivity).onBackPressed()
                    }
                }
            }
        )
    }

    private fun setToolbarTitleOnBackPress() {
        // Runs after every child back-stack change and picks the title from whatever fragment now
        // fills the container. For example, popping the rehearsals screen back to the event
        // fragment falls to else and sets R.string.service.
        childFragmentManager.addOnBackStackChangedListener {
            val title = when (childFragmentManager.findFragmentById(R.id.servicePlanningEventContainer)) {
                is ServicePlanningRehearsalListFragment -> R.string.rehearsals
                is ServiceFlowListFragment -> R.string.serviceFlow
                is ServicePlanningFilesScreen -> R.string.files
                is ServicePlanningAssignmentUserListFragment -> R.string.assignments
                else -> R.string.service
            }
            (activity as ServicePlanningEventActivity).setupToolbarTitle(title)
        }
    }

    /**
     * Opens a menu screen over the event fragment. Because it is added to the back stack, back
     * returns to the event fragment, and the listener from setToolbarTitleOnBackPress restores the
     * title.
     */
    fun setFragment(
        menuItem: ServicePlanningEventFragment.MenuItem, selectedEvent: ServicePlanningListItem.Event
    ) {
        (activity as ServicePlanningEventActivity).setupToolbarTitle(menuItem.textResource)
        // The when covers every MenuItem with no else, so a new menu item will not compile until
        // it gets a branch here.
        val fragment: GenesisBaseFragment = when (menuItem) {
           ServicePlanningEventFragment.MenuItem.rehearsals -> ServicePlanningRehearsalListFragment.newInstance(
                selectedEvent
            )
            ServicePlanningEventFragment.MenuItem.assignments -> ServicePlanningAssignmentUserListFragment.newInstance(selectedEvent)
            ServicePlanningEventFragment.MenuItem.serviceFlow -> ServiceFlowListFragment.newInstance(selectedEvent)
            // The files screen takes the event id as a string rather than the whole event.
            ServicePlanningEventFragment.MenuItem.files -> ServicePlanningFilesScreen.newInstance(
                selectedEvent.eventId.toString()
            )
        }
        val transaction = childFragmentManager.beginTransaction()
        transaction.replace(R.id.servicePlanningEventContainer, fragment)
        transaction.addToBackStack(null)
        transaction.commit()
    }

    /** Attach observers */
    private fun setObservable() {
        // The refreshing state drives the swipe-to-refresh spinner.
        LifecycleUtils.collectLatestOnCreate(viewmodel.refreshing, viewLifecycleOwner) { isRefreshing ->
            binding?.swipeToRefresh?.isRefreshing = isRefreshing
        }
        LifecycleUtils.collectLatestOnCreate(
            viewLifecycleOwner,
            viewmodel.servicePlanningDetailFlow
        ) { res ->
            when (res) {
                is CallState.Loading -> {}
                is CallState.Success -> {
                    val selectedEvent = res.data
                    // For example, a time of "10:30 am" is shown as "10:30 AM" after the date, in
                    // the layout given by R.string.date_with_time.
                    binding?.servicePlanningEventDate?.text = String.format(
                        getString(R.string.date_with_time),
                        selectedEvent.dateWithYear,
                        selectedEvent.time.uppercase()
                    )

                    // The container is checked before rebuilding. If a menu screen is showing, a
                    // new instance of the same screen is built for the new event; if the event
                    // fragment is showing, screen is null.
                    val screen = when (childFragmentManager.findFragmentById(R.id.servicePlanningEventContainer)) {
                        is ServicePlanningRehearsalListFragment -> {
                            ServicePlanningRehearsalListFragment.newInstance(
                                selectedEvent
                            )
                        }

                        is ServicePlanningAssignmentUserListFragment -> {
                            ServicePlanningAssignmentUserListFragment.newInstance(
                                selectedEvent
                            )
                        }

                        is ServicePlanningFilesScreen -> {
                            ServicePlanningFilesScreen.newInstance(
                                selectedEvent.eventId.toString()
                            )
                        }

                        is ServiceFlowListFragment -> {
                            ServiceFlowListFragment.newInstance(selectedEvent)
                        }

                        else -> null
                    }
                    // The main event fragment shows the selected event. A menu screen on top of it is
                    // popped first and opened again for that event, so back leads to the selected event.
                    screen?.let { childFragmentManager.popBackStack() }
                    // This replace has no back-stack entry, so the event fragment for the selected
                    // event becomes the base. The pop, this replace and the re-add below are
                    // queued in that order, which leaves the menu screen on top and the new event
                    // beneath it.
                    childFragmentManager.beginTransaction().replace(
                        R.id.servicePlanningEventContainer, ServicePlanningEventFragment.newInstance(
                            selectedEvent
                        )
                    ).commit()
                    // The re-added menu screen goes on the back stack, so back pops it to the
                    // event fragment.
                    screen?.let { childFragmentManager.beginTransaction().replace(R.id.servicePlanningEventContainer, it).addToBackStack(null).commit() }
                }

                is CallState.Error -> {
                    // On error only a toast is shown; the previous event's content and date stay
                    // in place.
                    Toast.makeText(requireContext(), res.error, Toast.LENGTH_SHORT).show()
                }
            }
        }

        // At the first or last event the arrow is disabled and drawn at half opacity; otherwise it
        // is enabled at full opacity.
        viewmodel.prevButtonDisabled.observe(viewLifecycleOwner) { isDisabled ->
            binding?.apply {
                servicePlanningEventLeft.isEnabled = !isDisabled
                servicePlanningEventLeft.alpha = if (isDisabled) 0.5f else 1.0f
            }
        }

        viewmodel.nextButtonDisabled.observe(viewLifecycleOwner) { isDisabled ->
            binding?.apply {
                servicePlanningEventRight.isEnabled = !isDisabled
                servicePlanningEventRight.alpha = if (isDisabled) 0.5f else 1.0f
            }
        }

    }

    companion object {
        /**
         * Both parameters are nullable, but a null currentEvent makes onCreate throw, so a real
         * event must be passed.
         */
        fun newInstance(currentEvent: ServicePlanningListItem.Event?, listItems: ArrayList<ServicePlanningListItem.Event>?) =
            ServicePlanningEventPagerFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("event", currentEvent)
                    putParcelableArrayList("EVENT_LIST", listItems)
                }
            }
    }
}
