/*
 * Tests PickerUtils. openMyAvailabilityDatePicker is checked for its minDate and maxDate and for
 * clamping a pick outside them. showTimePickerDialog is checked for its starting time and for what
 * its callback receives. setUp adds a fragment with only a tag and no container as the host. Dates
 * are compared by year, month and day only.
 */
package com.norrevex.genesisapp.utils

import android.app.TimePickerDialog
import android.content.DialogInterface
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.norrevex.genesisapp.utils.PickerUtils.openMyAvailabilityDatePicker
import com.norrevex.genesisapp.utils.PickerUtils.showTimePickerDialog
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class PickerUtilsTest {
    private lateinit var activity: AppCompatActivity
    private lateinit var fragment: Fragment

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        fragment = Fragment()
        activity.supportFragmentManager.beginTransaction().add(fragment, "host").commitNow()
    }

    /**
     * Midnight of today moved by offset days.
     */
    private fun day(offset: Int): Calendar = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_MONTH, offset)
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }

    /**
     * Null stays null, so a null maxDate compares as null.
     */
    private fun Calendar?.ymd() = this?.let { listOf(get(Calendar.YEAR), get(Calendar.MONTH), get(Calendar.DAY_OF_MONTH)) }

    /** Opens the picker; gives the dialog shown and what a pick of each day hands the callback. */
    private fun open(start: Calendar?, end: Calendar?, isStart: Boolean): Pair<DatePickerDialog, (Calendar) -> Calendar> {
        var picked: Calendar? = null
        fragment.openMyAvailabilityDatePicker("Pick", start, end, isStart) { picked = it }
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = fragment.parentFragmentManager.fragments.last() as DatePickerDialog
        return dialog to { day: Calendar ->
            dialog.onDateSetListener.onDateSet(dialog, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
            picked!!
        }
    }

    @Test
    fun myAvailabilityDatePickerBoundsAndClamping() {
        // Nothing chosen yet: from today, no end; a past day comes back as today.
        open(null, null, true).let { (dialog, pick) ->
            assertEquals(day(0).ymd(), dialog.minDate.ymd())
            assertNull(dialog.maxDate)
            assertEquals(day(0).ymd(), pick(day(-3)).ymd())
            assertEquals(day(40).ymd(), pick(day(40)).ymd())
        }
        // The end date of a set range: from the start, no cap; earlier days come back as the start.
        open(day(5), day(9), false).let { (dialog, pick) ->
            assertEquals(day(5).ymd(), dialog.minDate.ymd())
            assertNull(dialog.maxDate)
            // Day 2 is before the start on day 5, so it comes back as day 5.
            assertEquals(day(5).ymd(), pick(day(2)).ymd())
            assertEquals(day(20).ymd(), pick(day(20)).ymd())
        }
        // The start date of a set range: from today up to the end; later days come back as the end.
        open(day(5), day(9), true).let { (dialog, pick) ->
            assertEquals(day(0).ymd(), dialog.minDate.ymd())
            assertEquals(day(9).ymd(), dialog.maxDate.ymd())
            // Day 12 is after the end on day 9, so it comes back as day 9, while day 1 lies
            // between today and the end and is kept.
            assertEquals(day(9).ymd(), pick(day(12)).ymd())
            assertEquals(day(1).ymd(), pick(day(1)).ymd())
        }
        // A start in the past never lets the picker go before today.
        open(day(-4), null, false).let { (dialog, pick) ->
            assertEquals(day(0).ymd(), dialog.minDate.ymd())
            assertEquals(day(0).ymd(), pick(day(-2)).ymd())
        }
    }

    /**
     * The callback receives hour and minute as strings, which are collected in order.
     */
    private fun showTime(date: Calendar?, time: PickerUtils.Time?): Pair<TimePickerDialog, MutableList<String>> {
        val got = mutableListOf<String>()
        activity.showTimePickerDialog(date, time) { hour, minute -> got += listOf(hour, minute) }
        return ShadowDialog.getLatestDialog() as TimePickerDialog to got
    }

    @Test
    fun timePickerStartsAtNowTodayAtMidnightOtherwiseOrAtTheGivenTime() {
        // The dialog for today opens at the current time, so it is checked between minute counts
        // taken just before and after opening.
        val before = Calendar.getInstance().let { it.get(Calendar.HOUR_OF_DAY) * 60 + it.get(Calendar.MINUTE) }
        val today = shadowOf(showTime(day(0), null).first).let { it.hourOfDay * 60 + it.minute }
        val after = Calendar.getInstance().let { it.get(Calendar.HOUR_OF_DAY) * 60 + it.get(Calendar.MINUTE) }
        assertTrue("$today not between $before and $after", today in before..after)

        // Any other day with no time given opens at 0:00.
        showTime(day(3), null).first.let { assertEquals(0 to 0, shadowOf(it).hourOfDay to shadowOf(it).minute) }

        val (dialog, got) = showTime(day(0), PickerUtils.Time(9, 5))
        assertEquals(9 to 5, shadowOf(dialog).hourOfDay to shadowOf(dialog).minute)
        dialog.onClick(dialog, DialogInterface.BUTTON_POSITIVE)
        // A given time overrides both defaults, and the positive button passes it unpadded as "9"
        // and "5".
        assertEquals(listOf("9", "5"), got)
    }
}
