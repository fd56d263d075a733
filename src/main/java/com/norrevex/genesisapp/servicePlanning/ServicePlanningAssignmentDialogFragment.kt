/*
 * Shows an AlertDialog built entirely from its arguments. The Mode picks the title, the button
 * text and the status reported, and the Event fills a short summary. On the confirming button, the
 * status and trimmed note go to the activity-scoped DialogViewModel, where the host observes them;
 * cancelling sends nothing. showDialog is the way to create it, because onCreateDialog requires
 * the MODE and EVENT arguments.
 */
package com.norrevex.genesisapp.servicePlanning

import android.app.Dialog
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.norrevex.fmskit.list.SelectionEvent
import com.norrevex.genesisapp.R
import com.norrevex.genesisapp.databinding.DialogServicePlanningAssignmentBinding
import com.norrevex.genesisapp.servicePlanning.ServicePlanningListItem.Event

/**
 * Asks to accept or decline an assignment, with an optional note; the answer goes to the activity's
 * [DialogViewModel.statusUpdate].
 */
class ServicePlanningAssignmentDialogFragment : DialogFragment() {

    /**
     * Each mode carries the status its confirming button reports, so accept always answers
     * accepted and decline always answers declined.
     */
    enum class Mode(val status: Event.Status, val titleId: Int, val buttonId: Int) {
        accept(Event.Status.accepted, R.string.service_planning_accept_title, R.string.service_planning_accept),
        decline(Event.Status.declined, R.string.service_planning_decline_title, R.string.service_planning_decline)
    }

    data class StatusUpdate(val status: Event.Status, val note: String?)

    class DialogViewModel : ViewModel() {
        private val _statusUpdate = SelectionEvent<StatusUpdate>()

        /** The answer, delivered once to each observer present when it is given (never replayed). */
        val statusUpdate: LiveData<StatusUpdate> = _statusUpdate

        fun answer(update: StatusUpdate) = _statusUpdate.setValue(update)
    }

    /**
     * Scoped to the activity, so the answer reaches observers in other fragments of that activity
     * and outlives this dialog's dismissal.
     */
    private val viewModel: DialogViewModel by activityViewModels()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // requireArguments throws IllegalStateException if the dialog was created without
        // showDialog.
        val args = requireArguments()
        @Suppress("DEPRECATION")
        val mode = args.getSerializable(MODE) as Mode
        // From Android 13 the typed getParcelable overload is used; older versions fall back to
        // the deprecated untyped one.
        val event = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            args.getParcelable(EVENT, Event::class.java)
        } else {
            @Suppress("DEPRECATION")
            args.getParcelable(EVENT)
        }
        val binding = DialogServicePlanningAssignmentBinding.inflate(layoutInflater)
        // Only null parts are skipped. A present event always gives three lines, even when one is
        // empty, and a missing event leaves the text empty.
        binding.txtAssignmentEvent.text = listOfNotNull(event?.title, event?.dateWithYear, event?.role).joinToString("\n")
        return AlertDialog.Builder(requireContext())
            .setTitle(mode.titleId)
            .setView(binding.root)
            .setPositiveButton(mode.buttonId) { _, _ ->
                viewModel.answer(StatusUpdate(mode.status, binding.edtAssignmentNote.text.toString().trim().ifEmpty { null }))
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    companion object {
        private const val MODE = "mode"
        private const val EVENT = "event"
        /**
         * Fragment tag under which the dialog is shown.
         */
        private const val TAG = "ServicePlanningAssignmentDialogFragment"

        fun showDialog(fragmentManager: FragmentManager, mode: Mode, event: Event) {
            ServicePlanningAssignmentDialogFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(MODE, mode)
                    putParcelable(EVENT, event)
                }
            }.show(fragmentManager, TAG)
        }
    }
}
