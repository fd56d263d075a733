package com.norrevex.genesisapp.utils

import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.norrevex.genesisapp.GenesisAppApplication
import com.norrevex.genesisapp.R
import com.norrevex.genesisapp.models.Config
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import org.apache.commons.lang3.time.DateUtils
import java.util.Calendar

/***
 * Themed date and time pickers used across the app.
 */

object PickerUtils {
    data class Time(val hour: Int = 0, val minute: Int = 0)

    /**
     * public function to open a Date Picker Dialog for selecting a date.
     * @param title Title of the dialog
     * @param minDate Minimum allowed date for selection
     * @param maxDate Maximum allowed date for selection
     * @param fragmentManager Android Fragment Manager
     * @param onDateSelected A lambda function to execute when a date is selected.
     *
     * This function displays a date picker dialog based on the provided parameters. Users can select a date from a calendar view,
     * and the selected date is then passed to the onDateSelected callback.
     *
     */
    fun openDatePicker(
        title: String = GenesisAppApplication.getInstance().getString(R.string.select_date),
        minDate: Calendar? = null,
        maxDate: Calendar? = null,
        fragmentManager: FragmentManager,
        onDateSelected: (Calendar) -> Unit
    ) {
        val datePickerDialog =
            DatePickerDialog.newInstance { _, year, monthOfYear, dayOfMonth ->
                val selectedDate: Calendar = Calendar.getInstance()
                // Hours, minutes and seconds are zeroed so that picking today does not count as
                // before the midnight-based today used in comparisons. The month is passed
                // straight to Calendar, which numbers months from 0.
                selectedDate.set(year, monthOfYear, dayOfMonth, 0, 0, 0)
                // The six-argument set leaves milliseconds at the current value, so they are
                // cleared separately.
                selectedDate.set(Calendar.MILLISECOND, 0)
                onDateSelected(selectedDate)
            }
        
        datePickerDialog.setTitle(title)
        datePickerDialog.setAccentColor(Config.themeColors.accentColor)
        datePickerDialog.setCancelColor(Config.themeColors.actionColor)
        datePickerDialog.setOkColor(Config.themeColors.actionColor)
        datePickerDialog.showYearPickerFirst(false)
        datePickerDialog.version = DatePickerDialog.Version.VERSION_2
        minDate?.let { datePickerDialog.minDate = it }
        maxDate?.let { datePickerDialog.maxDate = it }
        datePickerDialog.show(fragmentManager, javaClass.canonicalName)
        
    }
    
    /**
     * public function to open a Date Picker Dialog for selecting a date.
     * @param title Title of the dialog
     * @param minDate Minimum allowed date for selection
     * @param maxDate Maximum allowed date for selection
     * @param onDateSelected A lambda function to execute when a date is selected.
     *
     * This function displays a date picker dialog based on the provided parameters. Users can select a date from a calendar view,
     * and the selected date is then passed to the onDateSelected callback.
     *
     */
    fun Fragment.openDatePicker(
        title: String = GenesisAppApplication.getInstance().getString(R.string.select_date),
        minDate: Calendar? = null,
        maxDate: Calendar? = null,
        onDateSelected: (Calendar) -> Unit){
            // parentFragmentManager throws IllegalStateException if this fragment is not attached
            // to a manager.
            openDatePicker(title, minDate,maxDate,parentFragmentManager,onDateSelected)
    }
    
    /**
     * public function to open a Date  dialog for selecting a date in my availability.
     * @param title Title of the dialog
     * @param isStartDatePicker true when picking the start date, false when picking the end date
     * @param startSelectedDate start time selected in My availability set by user
     * @param endSelectedDate end time selected in My availability set by user
     * @param onDateSelected A lambda function to execute when a date is selected.
     *
     * This function displays a date picker dialog based on the isStartDatePicker. This when false will give the user ability
     * to select end date in calendar. Dates before today are never selectable.
     *
     */
    fun Fragment.openMyAvailabilityDatePicker(
        title: String,
        startSelectedDate: Calendar? = null,
        endSelectedDate: Calendar? = null,
        isStartDatePicker: Boolean = false,
        onDateSelected: (Calendar) -> Unit
    ) {
        val today = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        
        // Without a start date the earliest day is today. When picking the end date, or when no
        // end date exists yet, the earliest day is the start date. When picking the start date
        // with both dates set, there is no lower bound here.
        val minDate: Calendar? = when {
            startSelectedDate == null -> today
            endSelectedDate == null || !isStartDatePicker -> startSelectedDate
            else -> null
        }
        
        // An end date caps the picker unless both dates are set and the end date is being picked.
        // In that case, the end date itself is being changed.
        val maxDate: Calendar? = when {
            startSelectedDate != null && endSelectedDate != null && !isStartDatePicker -> null
            else -> endSelectedDate
        }
        
        // A missing or past lower bound is raised to today, so past days are never offered.
        openDatePicker(
            title,
            if(minDate == null || minDate.before(today)) today else minDate,
            maxDate
        ) { selectedDate ->
            // Ensure the selected date is not before today
            if (selectedDate.before(today)) {
                selectedDate.time = today.time  // Set to today if a past date is selected
            }
            // The callback applies the same bounds again to the returned value. The checks run in
            // order, so if they conflict the end-date check wins. For example, a selection after
            // an end date that is earlier than today ends up as that end date.
            if (startSelectedDate != null && selectedDate.before(startSelectedDate) && (!isStartDatePicker || endSelectedDate == null)) {
                selectedDate.time = startSelectedDate.time
            }
            if (endSelectedDate != null && selectedDate.after(endSelectedDate) && (isStartDatePicker || startSelectedDate == null)) {
                selectedDate.time = endSelectedDate.time
            }
            onDateSelected(selectedDate)
        }
    }
   
    /**
     * Display a time picker dialog for selecting a specific time.
     * @param selectedDate  The date for which the time is being selected
     * @param defaultTime default time to be used initially. If defaultTime isn't provided, the current time is defaulted if selectedDate is same as
     * current day.
     * @param is24HourView displays the time in 24 hour format viz. eg. 13:00
     * @param onTimeSelected callback function to be triggered upon time selection.
     */
    fun Context.showTimePickerDialog(
        selectedDate: Calendar? = Calendar.getInstance(),
        defaultTime: Time? = null,
        is24HourView: Boolean = false,
        onTimeSelected: (hour:String,minute:String) -> Unit,
    ) {
        
        val calendarInstance = Calendar.getInstance()
        val today: Calendar = Calendar.getInstance()
        
        // The current time is used only when no defaultTime is given and the date is today; a null
        // date counts as today. Otherwise the picker starts at 0:00.
        val (defaultHour, defaultMinute) =   if (defaultTime == null && DateUtils.isSameDay(selectedDate ?: today,today)) {
            calendarInstance.get(Calendar.HOUR_OF_DAY) to calendarInstance.get(
                Calendar.MINUTE
            )
        } else 0 to 0
        val startHour = defaultTime?.hour ?: defaultHour
        val startMinute = defaultTime?.minute ?: defaultMinute
        
        // hourOfDay is 0–23 whatever is24HourView is. Both values are passed unpadded, so 9:05
        // arrives as "9" and "5".
        val timePickerDialog = TimePickerDialog(
            this,
            {  _, hourOfDay, minute ->
                onTimeSelected(hourOfDay.toString(), minute.toString())
            }, startHour, startMinute, is24HourView
        )
        
        
        timePickerDialog.show()
        // Dialog buttons exist only after show(), so the button colors are set afterwards.
        timePickerDialog.getButton(DialogInterface.BUTTON_POSITIVE)?.apply {
            setTextColor(Config.themeColors.actionColor)
        }
        
        timePickerDialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.apply {
            setTextColor(Config.themeColors.actionColor)
        }
        timePickerDialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Config.themeColors.backgroundColorForSecondaryButton))
        }
    }
}
