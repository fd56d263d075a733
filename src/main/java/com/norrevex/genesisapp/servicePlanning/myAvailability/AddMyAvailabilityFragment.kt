/*
 * Drives a screen for adding, editing or deleting one availability entry. onCreate reads an
 * optional entry from the arguments and passes it to the view model. onViewCreated first starts
 * the observers, then connects the date pickers, time pickers, all-day switch and buttons to the
 * view model's setters. Changes reach the UI in one direction only: the observers collect view
 * state and flags from the view model and write them into the binding. When an add, edit or delete
 * call succeeds, the fragment clears the view model, marks the list screen for refresh, shows a
 * toast and pops itself off the back stack.
 */
package com.norrevex.genesisapp.servicePlanning.myAvailability

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.Toast
import androidx.fragment.app.viewModels
import com.afollestad.materialdialogs.MaterialDialog
import com.norrevex.fmskit.network.CallState
import com.norrevex.genesisapp.R
import com.norrevex.genesisapp.databinding.FragmentAddMyAvailabilityBinding
import com.norrevex.genesisapp.models.Config
import com.norrevex.genesisapp.servicePlanning.myAvailability.AddMyAvailabilityViewModel.ResponseType
import com.norrevex.genesisapp.servicePlanning.myAvailability.MyAvailabilityListItem.MyAvailabilityItem
import com.norrevex.genesisapp.shared.GenesisBaseFragment
import com.norrevex.genesisapp.utils.LifecycleUtils
import com.norrevex.genesisapp.utils.PickerUtils
import com.norrevex.genesisapp.views.ThemedAmPmToggle

/**
 * The fragment is its own OnCheckedChangeListener, so the view-state observer can remove and
 * re-add this same instance around its programmatic updates to the all-day switch.
 */
class AddMyAvailabilityFragment : GenesisBaseFragment(),
    CompoundButton.OnCheckedChangeListener {

    companion object {

        private const val MY_AVAILABILITY_ITEM = "MyAvailabilityItem"

        /**
         * When the argument is null (the default), the key is still stored with a null value.
         * onCreate then passes null to the view model, and the selectedMyAvailabilityDetails
         * observer treats that as a new entry.
         */
        fun newInstance(myAvailabilityItem: MyAvailabilityItem? = null): AddMyAvailabilityFragment {
            val fragment = AddMyAvailabilityFragment()
            val bundle = Bundle()
            bundle.putParcelable(MY_AVAILABILITY_ITEM, myAvailabilityItem)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * It is assigned only in onCreateView, and every use goes through a safe call, so any callback
     * that runs without a view does nothing.
     */
    private var binding: FragmentAddMyAvailabilityBinding? = null

    private val viewModel: AddMyAvailabilityViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The arguments bundle wins, and savedInstanceState is read only when arguments is null. A
        // fragment built with newInstance always has arguments set.
        val bundle = this.arguments ?: savedInstanceState
        bundle?.apply {
            // API 33 and later use the typed getParcelable overload. Older levels use the
            // deprecated untyped call with a safe cast, so a value of another type gives null
            // instead of throwing.
            val myAvailabilityItem = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getParcelable(
                    MY_AVAILABILITY_ITEM, MyAvailabilityItem::class.java
                )
            } else {
                @Suppress("DEPRECATION")
                getParcelable<Parcelable>(MY_AVAILABILITY_ITEM) as? MyAvailabilityItem
            }
            // This call also runs with a null item, which is how a new, unsaved entry is marked.
            viewModel.setSelectedMyAvailabilityDetails(myAvailabilityItem)
        }
    }

    /**
     * The divider line follows the delete button, so hiding the button does not leave a stray
     * separator.
     */
    private fun setDeleteVisibility(isVisible: Boolean) {
        binding?.apply {
            btnDelete.visibility = if (isVisible) View.VISIBLE else View.GONE
            vwButtonDividerLine.visibility = if (isVisible) View.VISIBLE else View.GONE
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentAddMyAvailabilityBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The observers are started before any click or toggle listener exists. The first rendered
        // state therefore comes from the view model, not from user input.
        setObservers()
        setTimePickerEvent()
        binding?.apply {
            switchAllDay.setOnCheckedChangeListener(this@AddMyAvailabilityFragment)
            btnSave.setOnClickListener {
                viewModel.saveMyAvailability()
            }
            btnDelete.setOnClickListener {
                showDeleteConfirmation()
            }

            // The edit field only serves as a tap target: it stays single-line with no cursor.
            // Each tap reads viewState.value at that moment, so the picker gets the current start
            // and end dates. The true flag marks this as the start field.
            addStartDate.themedTextFieldDateEdit.apply {
                isSingleLine = true
                setLines(1)
                maxLines = 1
                isCursorVisible = false
                setOnClickListener {
                    with(PickerUtils) { this@AddMyAvailabilityFragment.openMyAvailabilityDatePicker(
                        getString(R.string.start_date_address),
                        viewModel.viewState.value.startDate,
                        viewModel.viewState.value.endDate,
                        true
                    ) {
                        viewModel.setStartDate(it)
                    } }
                }
            }
            addStartDate.themedTextFieldDateIcon.setImageResource(R.drawable.calendar_check_filled)
            addStartDate.themedTextFieldDate.setHint(R.string.start_date_address)

            // This mirrors the start date field, but passes false as the flag and sends the chosen
            // date to setEndDate.
            addEndDate.themedTextFieldDateEdit.apply {
                isSingleLine = true
                setLines(1)
                maxLines = 1
                isCursorVisible = false
                setOnClickListener {
                    with(PickerUtils) { this@AddMyAvailabilityFragment.openMyAvailabilityDatePicker(
                        getString(R.string.end_date_address),
                        viewModel.viewState.value.startDate,
                        viewModel.viewState.value.endDate,
                        false
                    ) {
                        viewModel.setEndDate(it)
                    } }
                }
            }
            addEndDate.themedTextFieldDateIcon.setImageResource(R.drawable.calendar_check_filled)
            addEndDate.themedTextFieldDate.setHint(R.string.end_date_address)

            addStartTime.txtDateTypeName.text =
                getString(R.string.start_time)
            addEndTime.txtDateTypeName.text =
                getString(R.string.end_time)
        }
    }

    /**
     * The buttons are swapped from the usual layout: positive is Cancel and negative is Delete.
     * Deletion therefore happens only in onNegative, after the dialog is dismissed. A tap outside
     * the dialog cancels without deleting.
     */
    private fun showDeleteConfirmation() {
        MaterialDialog.Builder(requireContext())
            .backgroundColor(Config.themeColors.backgroundColor)
            .titleColor(Config.themeColors.primaryTextColor)
            .contentColor(Config.themeColors.primaryTextColorMDSecondaryText)
            .positiveColor(Config.themeColors.actionColor)
            .content(R.string.are_you_want_to_delete)
            .positiveText(R.string.cancel)
            .negativeColor(Config.themeColors.actionColor)
            .negativeText(R.string.delete)
            .onPositive { dialog, _ -> dialog?.dismiss() }
            .onNegative { dialog, _ ->
                dialog?.dismiss()
                viewModel.deleteMyAvailability()
            }
            .canceledOnTouchOutside(true)
            .show()
    }

    private fun setObservers() {
        // Each emission rewrites both date fields. A time field is updated only when its display
        // time is non-null, so a null time leaves the text already shown.
        LifecycleUtils.collectLatestOnCreate(viewLifecycleOwner, viewModel.viewState) {
            binding?.apply {
                addStartDate.themedTextFieldDateEdit.setText(it.startDateString)
                addEndDate.themedTextFieldDateEdit.setText(it.endDateString)

                it.displayStartTime?.let {
                    binding?.addStartTime?.apply {
                        txtHour.setText(it.hour)
                        txtMinute.setText(it.minute)
                        amPmToggle.setAmPm(it.isAMTime)
                    }
                }

                it.displayEndTime?.let {
                    binding?.addEndTime?.apply {
                        txtHour.setText(it.hour)
                        txtMinute.setText(it.minute)
                        amPmToggle.setAmPm(it.isAMTime)
                    }
                }

                // The listener is removed before isChecked is set. Otherwise applying state would
                // call onCheckedChanged, which calls setAllDay, which emits state again. The time
                // picker row is hidden while the entry is all day.
                switchAllDay.setOnCheckedChangeListener(null)
                switchAllDay.isChecked = it.isAllDay
                llTimePickerView.visibility = if (it.isAllDay) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
                switchAllDay.setOnCheckedChangeListener(this@AddMyAvailabilityFragment)
            }
        }

        LifecycleUtils.collectLatestOnCreate(viewLifecycleOwner, viewModel.selectedMyAvailabilityDetails) { myAvailabilityItem ->
            // A new entry starts with both times reset
            if (myAvailabilityItem == null) {
                viewModel.setStartTime(0, 0)
                viewModel.setEndTime(0, 0)
            }
        }

        // The success branch runs once per Success emission and ends the screen. The error branch
        // only shows a toast and leaves the form open for another try. Any other call state is
        // ignored.
        LifecycleUtils.collectLatestOnCreate(viewLifecycleOwner, viewModel.addMyAvailabilityItem) { state ->
            when (state) {
                is CallState.Success -> {
                    // The view model is cleared before the message is built. This is fine because
                    // the state value was already captured in this lambda.
                    viewModel.clear()
                    // The first element of the result pair chooses the message. For DELETE, the
                    // userMessage in the second element is used when present, and the local delete
                    // string is the fallback.
                    val successMessage = when (state.data.first) {
                        ResponseType.ADD ->
                            getString(R.string.add_availability_success)
                        ResponseType.EDIT ->
                            getString(R.string.edit_availability_success)
                        ResponseType.DELETE ->
                            state.data.second.userMessage
                                ?: getString(R.string.delete_availability_success)
                    }
                    // This static flag makes the list screen reload when it resumes after this
                    // fragment is popped.
                    MyAvailabilityScreenFragment.refreshOnResume = true
                    Toast.makeText(
                        requireActivity(),
                        successMessage,
                        Toast.LENGTH_LONG
                    ).show()
                    parentFragmentManager.popBackStack()
                }
                is CallState.Error -> Toast.makeText(
                    requireActivity(),
                    state.error,
                    Toast.LENGTH_LONG
                ).show()
                else -> {}
            }
        }

        LifecycleUtils.collectLatestOnCreate(viewLifecycleOwner, viewModel.isSaveEnabled) { enabled ->
            changeSaveButtonState(enabled)
        }

        LifecycleUtils.collectLatestOnCreate(viewLifecycleOwner, viewModel.isDeleteEnabled) { enabled ->
            changeDeleteButtonState(enabled)
        }

        LifecycleUtils.collectLatestOnCreate(viewLifecycleOwner, viewModel.deleteButtonVisible) { isVisible ->
            setDeleteVisibility(isVisible)
        }
    }

    /**
     * A disabled button is dimmed to half opacity and an enabled one is fully opaque.
     * changeSaveButtonState applies the same rule to the save button.
     */
    private fun changeDeleteButtonState(enable: Boolean) {
        binding?.apply {
            btnDelete.apply {
                isEnabled = enable
                alpha = if (enable) {
                    1f
                } else {
                    0.5f
                }
            }
        }
    }

    private fun changeSaveButtonState(enable: Boolean) {
        binding?.apply {
            btnSave.apply {
                isEnabled = enable
                alpha = if (enable) {
                    1f
                } else {
                    0.5f
                }
            }
        }
    }

    private fun setTimePickerEvent() {
        binding?.addStartTime?.apply {
            // AM maps to true, and any other option maps to false.
            amPmToggle.setToggleListener {
                viewModel.setStartTimeAMPMTime(it == ThemedAmPmToggle.Option.AM)
            }
            // The start picker takes the current start date as its first argument. The hour and
            // minute it returns are converted with toInt before they reach setStartTime.
            root.setOnClickListener {
                with(PickerUtils) { requireContext().showTimePickerDialog(
                    viewModel.viewState.value.startDate,
                    is24HourView = false
                ) { hour, minute ->
                    viewModel.setStartTime(hour.toInt(), minute.toInt())
                } }
            }
        }

        binding?.addEndTime?.apply {
            amPmToggle.setToggleListener {
                viewModel.setEndTimeAMPMTime(it == ThemedAmPmToggle.Option.AM)
            }
            // The end picker opens at the current start time rather than the end time, falling
            // back to 0 for an unset hour or minute. For example, a start time of 9:30 opens the
            // end picker at 9:30.
            root.setOnClickListener {
                with(PickerUtils) { requireContext().showTimePickerDialog(
                    defaultTime = PickerUtils.Time(
                        viewModel.viewState.value.startTimeHour ?: 0,
                        viewModel.viewState.value.startTimeMinutes ?: 0
                    ),
                    is24HourView = false
                ) { hour, minute ->
                    viewModel.setEndTime(hour.toInt(), minute.toInt())
                } }
            }
        }
    }

    /**
     * Only user taps reach this method, because the view-state observer removes the listener while
     * it sets isChecked itself.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        viewModel.setAllDay(isChecked)
    }
}
