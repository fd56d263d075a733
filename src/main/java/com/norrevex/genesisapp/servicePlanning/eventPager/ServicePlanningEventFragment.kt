/*
 * Shows one service-planning event inside the event pager: its location, role, team and the user's
 * assignment status, plus a row of menu entries that hand off to the parent pager. The event comes
 * from the arguments set by newInstance, or from saved state, while the displayed details come
 * from the activity-scoped pager viewmodel's detail flow. Tapping the status button opens a bottom
 * sheet whose choice returns through the shared selector viewmodel. Accept and decline go through
 * an assignment dialog that reports back through its own viewmodel, while tentative is posted
 * directly. postStatusUpdate shows the new status at once, sends it to the server, then either
 * stores it in the event field or restores the previous display.
 */
package com.norrevex.genesisapp.servicePlanning.eventPager

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.activityViewModels
import com.norrevex.fmskit.list.BottomSheetSelectorFragment
import com.norrevex.fmskit.list.BottomSheetSelectorItem
import com.norrevex.fmskit.list.BottomSheetSelectorViewModel
import com.norrevex.fmskit.network.CallState
import com.norrevex.genesisapp.GenesisAppApplication
import com.norrevex.genesisapp.R
import com.norrevex.genesisapp.api.serviceplanning.ServicePlanningAssignmentsResponseItem
import com.norrevex.genesisapp.databinding.FragmentServiceplanningEventBinding
import com.norrevex.genesisapp.databinding.ServiceplanningEventMenuitemBinding
import com.norrevex.genesisapp.helpers.Logging
import com.norrevex.genesisapp.servicePlanning.ServicePlanningAssignmentDialogFragment
import com.norrevex.genesisapp.servicePlanning.ServicePlanningAssignmentDialogFragment.Mode
import com.norrevex.genesisapp.servicePlanning.ServicePlanningListFragment
import com.norrevex.genesisapp.servicePlanning.ServicePlanningListItem
import com.norrevex.genesisapp.servicePlanning.ServicePlanningListItem.Event
import com.norrevex.genesisapp.services.MinistryOneService
import com.norrevex.genesisapp.shared.GenesisBaseFragment
import com.norrevex.genesisapp.utils.LifecycleUtils
import com.norrevex.genesisapp.utils.getString
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ServicePlanningEventFragment : GenesisBaseFragment() {
    /**
     * The event we are viewing.
     */
    private lateinit var event: ServicePlanningListItem.Event

    /**
     * Activity-scoped, so this fragment reads the same detail flow as the pager and its sibling
     * pages.
     */
    private val viewmodel: ServicePlanningEventPagerViewModel by activityViewModels()
    /**
     * Shared with the BottomSheetSelectorFragment opened from the status button: bindEvent fills
     * it with items, and the view observes the selection it reports.
     */
    private val bottomSheetViewmodel: BottomSheetSelectorViewModel by activityViewModels()
    /**
     * The assignment dialog posts its accept or decline result here, together with the note the
     * user entered.
     */
    private val acceptDeclineDialogViewmodel: ServicePlanningAssignmentDialogFragment.DialogViewModel by activityViewModels()

    /**
     * Menu items available in the event pager.
     */
    enum class MenuItem(val iconResource: Int, val textResource: Int, val isHidden: Boolean = false) {
        // Declaration order is the order of the menu rows; none of the four entries sets isHidden,
        // so every entry is shown.
        serviceFlow(R.drawable.list_radio, R.string.serviceFlow),
        assignments(R.drawable.check_double, R.string.assignments),
        rehearsals(R.drawable.street_view, R.string.rehearsals),
        files(R.drawable.paperclip, R.string.files);

        // Resolves textResource through the imported getString helper, not through a fragment or
        // context.
        fun text(): String = getString(textResource)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Arguments win whenever they are present, so the copy written by onSaveInstanceState is
        // read only when the fragment has no arguments.
        val args = arguments ?: savedInstanceState
        if (args != null) {
            // API 33 and later use the typed lookup; older versions use the untyped one with a
            // safe cast. A missing key or a wrong type ends in the exception.
            event = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                args.getParcelable<ServicePlanningListItem.Event>("event", ServicePlanningListItem.Event::class.java)
            } else {
                args.getParcelable<Parcelable>("event") as? ServicePlanningListItem.Event
            } ?: throw RuntimeException("ServicePlanningEventFragment.newInstance function must be used.")
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stored under the same "event" key that onCreate reads back.
        outState.putParcelable("event", event)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        binding = FragmentServiceplanningEventBinding.inflate(inflater, container, false)

        // Taps on an expired event do nothing. The sheet gets no items of its own here; it shows
        // what bindEvent last passed to the shared selector viewmodel.
        binding?.servicePlanningEventStatusButtonContainer?.setOnClickListener {
            if (!event.isExpiredEvent()) {
                val bottomSheetSelectorFragment = BottomSheetSelectorFragment<Any>()
                bottomSheetSelectorFragment.show(parentFragmentManager, "bottomSheetSelector")
            }
        }

        // Only selections whose value is an Event.Status are handled; any other value emitted by
        // the shared selector is ignored.
        bottomSheetViewmodel.itemSelectedEvent.observe(viewLifecycleOwner) { item ->
            (item.value as? ServicePlanningListItem.Event.Status)?.let {
                onStatusSelected(it)
            }
        }

        acceptDeclineDialogViewmodel.statusUpdate.observe(viewLifecycleOwner) { statusUpdate: ServicePlanningAssignmentDialogFragment.StatusUpdate ->
            postStatusUpdate(statusUpdate.status, statusUpdate.note)
        }

        // Called after the binding is inflated, because the rows are attached into its menu
        // container.
        attachMenuItemViews()

        return binding?.root
    }

    override fun onDestroyView() {
        // Cleared so the destroyed view is not kept; the network callbacks use binding?. and so
        // update nothing once the view is gone.
        binding = null
        super.onDestroyView()
    }

    private fun attachMenuItemViews() {
        MenuItem.entries
            .filter { !it.isHidden }
            .forEach { menuItem ->
                val menuItemBinding = ServiceplanningEventMenuitemBinding.inflate(layoutInflater, binding?.servicePlanningEventMenuItemsContainer, true)

                menuItemBinding.servicePlanningEventMenuItemIcon.setImageResource(menuItem.iconResource)
                menuItemBinding.servicePlanningEventMenuItemText.setText(menuItem.text())
                menuItemBinding.root.setOnClickListener {
                    navigateToMenuItem(menuItem)
                }
            }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Only a Success state is bound. Loading and error are ignored.
        LifecycleUtils.collectLatestOnCreate(viewLifecycleOwner, viewmodel.servicePlanningDetailFlow) {
            if (it is CallState.Success) {
                bindEvent(it.data)
            }
        }
    }

    /**
     * This binds the emitted event; the event field keeps the value from the arguments, with the status last saved.
     */
    private fun bindEvent(event: ServicePlanningListItem.Event) {
        binding?.servicePlanningEventTitleLocation?.setText(event.location)
        binding?.servicePlanningEventRole?.setText(event.role)
        binding?.servicePlanningEventTeam?.setText(event.team)

        // The none status means no status has been set yet.
        if (event.status.intValue != Event.Status.none.intValue) {
            binding?.servicePlanningEventStatusIcon?.setImageResource(event.iconResource)
            binding?.servicePlanningEventStatusButtonText?.setText(event.status.text())
        } else {
            // Hide the icon, button icon and button text if there is no status yet.
            binding?.servicePlanningEventStatusIcon?.visibility = View.GONE
            binding?.servicePlanningEventStatusButtonCaret?.visibility = View.GONE
            binding?.servicePlanningEventStatusButtonText?.visibility = View.GONE
        }

        // Prepare BottomSheetSelector
        val statuses = listOf(
            Event.Status.accepted,
            Event.Status.tentative,
            Event.Status.declined
        )

        // Only the status equal to event.status is marked selected. For example, a tentative event
        // marks only the tentative row, and an event with status none marks no row.
        val bottomSheetSelectorItems = statuses.map {
            BottomSheetSelectorItem(it.text(), it == event.status, it, iconId = it.iconId)
        }

        val header: String = getString(R.string.updateStatus)

        bottomSheetViewmodel.initialize(bottomSheetSelectorItems, header, false, false)
    }

    private fun onStatusSelected(newStatus: Event.Status) {
        // Picking the status the event already has does nothing, and any status outside these
        // three falls to the empty branch.
        if (newStatus != event.status) {
            when (newStatus) {
                Event.Status.accepted -> ServicePlanningAssignmentDialogFragment.showDialog(childFragmentManager, Mode.accept, event)
                Event.Status.declined -> ServicePlanningAssignmentDialogFragment.showDialog(childFragmentManager, Mode.decline, event)
                // Tentative needs no confirmation or note, so it is posted at once with a null
                // note.
                Event.Status.tentative -> postStatusUpdate(newStatus)
                else -> {}
            }
        }
    }

    private fun postStatusUpdate(newStatus: Event.Status, note: String? = null) {
        // Tells the list screen to reload on its next resume, because the assignment may change
        // even if the user leaves before the response arrives.
        ServicePlanningListFragment.refreshOnResume = true
        // The new status is shown before the request completes, also where no status was shown yet.
        // On failure the text and icon go back to event.status; on success it becomes event.status.
        binding?.servicePlanningEventStatusButtonText?.setText(newStatus.text())
        binding?.servicePlanningEventStatusIcon?.setImageResource(newStatus.iconId)
        binding?.servicePlanningEventStatusIcon?.visibility = View.VISIBLE
        binding?.servicePlanningEventStatusButtonCaret?.visibility = View.VISIBLE
        binding?.servicePlanningEventStatusButtonText?.visibility = View.VISIBLE

        // The request is asynchronous; the callbacks below run later and read event and binding at
        // that time.
        val call = MinistryOneService.servicePlanning.setAssignmentStatus(event.id.toString(), newStatus, note)
        call.enqueue(object : Callback<List<ServicePlanningAssignmentsResponseItem>> {
            override fun onResponse(call: Call<List<ServicePlanningAssignmentsResponseItem>>, response: Response<List<ServicePlanningAssignmentsResponseItem>>) {
                if (!response.isSuccessful) {
                    // Non-successful HTTP responses go through onFailure with a generic exception,
                    // so they share the same rollback, toast and logging.
                    onFailure(call, RuntimeException())
                } else {
                    // The only place the event field changes after creation, so later comparisons
                    // in onStatusSelected use the confirmed status.
                    event = event.copy(status = newStatus)
                }
            }

            override fun onFailure(call: Call<List<ServicePlanningAssignmentsResponseItem>>, error: Throwable) {
                // Restores the text and icon only; the visibility forced on before the request
                // stays as it is.
                binding?.servicePlanningEventStatusButtonText?.setText(event.status.text())
                binding?.servicePlanningEventStatusIcon?.setImageResource(event.iconResource)
                // The application instance serves as the toast context, and gives its text too, as the
                // user may have left the screen by now.
                val app = GenesisAppApplication.getInstance()
                Toast.makeText(app, app.getString(R.string.updateAssignmentStatusError), Toast.LENGTH_SHORT).show()
                Logging.logException(error)
            }
        })
    }

    private fun navigateToMenuItem(menuItem: MenuItem) {
        // The cast requires this fragment to be hosted by ServicePlanningEventPagerFragment; any
        // other parent throws ClassCastException.
        val eventPagerFragment = parentFragment as ServicePlanningEventPagerFragment
        // Navigate to the desired fragment within the ServicePlanningEventPagerFragment
        eventPagerFragment.setFragment(menuItem, event)
    }

    private var binding: FragmentServiceplanningEventBinding? = null

    companion object {
        /**
         * Puts the event under the "event" key, which is the only argument onCreate reads; a
         * fragment created another way has no arguments and depends on saved state instead.
         */
        fun newInstance(event: ServicePlanningListItem.Event): ServicePlanningEventFragment {
            val instance = ServicePlanningEventFragment()
            val args = Bundle()
            args.putParcelable("event", event)
            instance.arguments = args

            return instance
        }
    }
}
