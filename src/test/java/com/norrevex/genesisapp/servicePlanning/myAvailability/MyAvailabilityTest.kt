/*
 * Drives the my-availability flow under Robolectric against StubServerRule's server. It covers
 * launching through MyAvailabilityActivity.start, the blocked-date list, the add/edit form
 * fragment in frameContainer, the delete confirmation, and the two view models called directly.
 * result turns a Retrofit call into its body by idling until the callback fires. stubDates reads
 * the server's current state back. rows, openedForm, tapRow, pickDate, pickTime and
 * savedBackToList act on screens as a user would. The stub holds three entries with ids 701–703
 * placed relative to today, so every expected row is built from LocalDate.now() with the same "MMM
 * d, yyyy" pattern in US English.
 */
package com.norrevex.genesisapp.servicePlanning.myAvailability

import android.app.Activity
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.norrevex.fmskit.network.CallState
import com.norrevex.genesisapp.R
import com.norrevex.genesisapp.api.serviceplanning.BlockedAvailabilityDetails
import com.norrevex.genesisapp.services.MinistryOneService
import com.norrevex.stubs.StubServerRule
import com.norrevex.stubs.idleUntil
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import retrofit2.Call
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Locale

/** My availability through its screens, from MyAvailabilityActivity.start, against the stub server's blocked dates. */
@RunWith(RobolectricTestRunner::class)
class MyAvailabilityTest {
    @get:Rule
    val stub = StubServerRule()
    private val service get() = MinistryOneService.servicePlanning
    private val today = LocalDate.now()
    private val shown = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US)

    /**
     * The call is enqueued, and idleUntil waits until onResponse has stored a body. onFailure
     * rethrows the Throwable from the callback.
     */
    private fun <T> Call<T>.result(): T {
        var body: T? = null
        enqueue(object : retrofit2.Callback<T> {
            override fun onResponse(call: Call<T>, response: retrofit2.Response<T>) { body = response.body() }
            override fun onFailure(call: Call<T>, t: Throwable) = throw t
        })
        idleUntil("the stub") { body != null }
        return body!!
    }

    /**
     * The stub's current entries, with a null data read as an empty list.
     */
    private fun stubDates(): List<BlockedAvailabilityDetails> = service.getBlockedAvailabilityList().result().data.orEmpty()

    private lateinit var controller: ActivityController<MyAvailabilityActivity>

    /**
     * start is called on a plain activity, and the Intent it launched is taken from the shadow.
     * The real activity is then built with that Intent, so whatever start puts in it is used. The
     * controller is kept for recreate.
     */
    private fun open(): MyAvailabilityActivity {
        val launcher = Robolectric.buildActivity(Activity::class.java).setup().get()
        MyAvailabilityActivity.start(launcher)
        val intent = shadowOf(launcher).nextStartedActivity
        controller = Robolectric.buildActivity(MyAvailabilityActivity::class.java, intent).setup()
        return controller.get()
    }

    /** The list's rows as shown: "title count" for the header, the date text for an entry. */
    private fun MyAvailabilityActivity.rows(): List<String> {
        // A missing or hidden list gives no rows, so waits on rows() only pass once the list is
        // shown. Only laid-out children are read, not every adapter item.
        val list = findViewById<RecyclerView?>(R.id.rvMyAvailabilityList) ?: return emptyList()
        if (list.visibility != View.VISIBLE) return emptyList()
        return (0 until list.childCount).map { list.getChildAt(it) }.map { row ->
            row.findViewById<TextView?>(R.id.txtMyAvailabilityItem)?.text?.toString()
                ?: "${row.findViewById<TextView>(R.id.txtHeaderTitle).text} ${row.findViewById<TextView>(R.id.txtHeaderCount).text}"
        }
    }

    private fun MyAvailabilityActivity.openedForm(): View {
        // Waits until frameContainer holds the add form, then returns that fragment's view.
        idleUntil("the form") { supportFragmentManager.findFragmentById(R.id.frameContainer) is AddMyAvailabilityFragment }
        return supportFragmentManager.findFragmentById(R.id.frameContainer)!!.requireView()
    }

    private fun MyAvailabilityActivity.tapRow(startingWith: String): View {
        val list = findViewById<RecyclerView>(R.id.rvMyAvailabilityList)
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView?>(R.id.txtMyAvailabilityItem) }
            .first { it?.text?.startsWith(startingWith) == true }!!.performClick()
        return openedForm()
    }

    private fun MyAvailabilityActivity.pickDate(form: View, field: Int, day: LocalDate) {
        form.findViewById<View>(field).findViewById<View>(R.id.themedTextFieldDateEdit).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The idle above lets the date dialog fragment be added, and it is then the manager's last
        // fragment. Months are zero-based, hence monthValue - 1.
        val dialog = supportFragmentManager.fragments.last() as DatePickerDialog
        dialog.onDateSetListener.onDateSet(dialog, day.year, day.monthValue - 1, day.dayOfMonth)
        dialog.dismiss()
    }

    /**
     * The hour is entered on a 12-hour clock. The positive button applies it, and pm then taps the
     * second child of amPmToggle, so 5:45 with pm becomes 17:45.
     */
    private fun pickTime(form: View, field: Int, hour: Int, minute: Int, pm: Boolean = false) {
        val picker = form.findViewById<ViewGroup>(field)
        picker.performClick()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
            updateTime(hour, minute)
            onClick(this, DialogInterface.BUTTON_POSITIVE)
            dismiss()
        }
        if (pm) picker.findViewById<ViewGroup>(R.id.amPmToggle).getChildAt(1).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Save must be enabled before the tap. Afterwards the wait is for the row count, header
     * included, and the add button showing again means the form has closed.
     */
    private fun MyAvailabilityActivity.savedBackToList(form: View, rows: Int) {
        val save = form.findViewById<View>(R.id.btnSave)
        assertTrue(save.isEnabled)
        save.performClick()
        idleUntil("the reloaded list") { this.rows().size == rows }
        assertEquals(View.VISIBLE, findViewById<View>(R.id.addNewMyAvailability).visibility)
    }

    @Test
    fun listShowsTheBlockedDatesSortedUnderAHeaderWithTheirCount() {
        val activity = open()
        idleUntil("the list") { activity.rows().isNotEmpty() }
        val rows = activity.rows()
        // The header holds the entry count. Entries follow sorted by start (20 days back, then 10
        // and 30 days ahead), covering a same-day time range, an all-day date, and a range across
        // several days.
        assertEquals("Blocked 3", rows[0])
        assertEquals("${shown.format(today.minusDays(20))} 9:00 AM - 11:00 AM", rows[1])
        assertEquals("${shown.format(today.plusDays(10))} (All day)", rows[2])
        assertEquals("${shown.format(today.plusDays(30))} 8:00 AM - ${shown.format(today.plusDays(32))} 6:00 PM", rows[3])
        assertEquals("My availability", activity.supportActionBar!!.title)
    }

    @Test
    fun aBlockedDateAddedThroughTheFormReachesTheStubAndTheReloadedList() {
        val activity = open()
        idleUntil("the list") { activity.rows().size == 4 }
        activity.findViewById<View>(R.id.addNewMyAvailability).performClick()
        val form = activity.openedForm()
        assertEquals("Add blocked date", activity.supportActionBar!!.title)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.addNewMyAvailability).visibility)
        assertEquals(View.GONE, form.findViewById<View>(R.id.btnDelete).visibility)
        // An empty form cannot be saved, and a new entry has no delete button.
        assertFalse(form.findViewById<View>(R.id.btnSave).isEnabled)

        val day = today.plusDays(5)
        activity.pickDate(form, R.id.addStartDate, day)
        activity.pickDate(form, R.id.addEndDate, day)
        pickTime(form, R.id.addStartTime, 9, 15)
        pickTime(form, R.id.addEndTime, 5, 45, pm = true)
        assertEquals(shown.format(day), form.findViewById<View>(R.id.addStartDate).findViewById<TextView>(R.id.themedTextFieldDateEdit).text.toString())
        // Five rows: the header plus the three seeded entries and the new one.
        activity.savedBackToList(form, 5)

        assertEquals("Blocked date saved", ShadowToast.getTextOfLatestToast())
        // The new entry is the only id outside the three the stub starts with.
        val added = stubDates().single { it.id !in listOf(701L, 702L, 703L) }
        // The end is stored one second before the picked minute, so 5:45 PM is sent as 17:44:59,
        // while the start keeps :00. The list shows it as 5:45 PM again.
        assertEquals(listOf("${day}T09:15:00", "${day}T17:44:59", false), listOf(added.startsAt, added.endsAt, added.allDay))
        assertTrue(activity.rows().contains("${shown.format(day)} 9:15 AM - 5:45 PM"))
    }

    @Test
    fun aRecreatedScreenKeepsTheOpenFormAndBackGoesToTheList() {
        val before = open()
        idleUntil("the list") { before.rows().size == 4 }
        before.findViewById<View>(R.id.addNewMyAvailability).performClick()
        before.pickDate(before.openedForm(), R.id.addStartDate, today.plusDays(5))
        // After recreate the form is still open with its picked start date, its title and the add
        // button hidden. Back then returns to the list of four rows.
        val activity = controller.recreate().get()
        val form = activity.openedForm()
        assertEquals(shown.format(today.plusDays(5)), form.findViewById<View>(R.id.addStartDate).findViewById<TextView>(R.id.themedTextFieldDateEdit).text.toString())
        assertEquals("Add blocked date", activity.supportActionBar!!.title)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.addNewMyAvailability).visibility)
        activity.onBackPressedDispatcher.onBackPressed()
        idleUntil("the list") { activity.rows().size == 4 }
    }

    @Test
    fun anEditedBlockedDateKeepsItsId() {
        val activity = open()
        idleUntil("the list") { activity.rows().size == 4 }
        val form = activity.tapRow(shown.format(today.plusDays(30)))
        assertEquals(View.VISIBLE, form.findViewById<View>(R.id.btnDelete).visibility)
        form.findViewById<View>(R.id.addEndTime).let {
            // The seeded end of 18:00 shows as "6" and "00" on the 12-hour picker.
            assertEquals(listOf("6", "00"), listOf(it.findViewById<TextView>(R.id.txtHour).text, it.findViewById<TextView>(R.id.txtMinute).text).map(CharSequence::toString))
        }
        // Turning on all day hides the time pickers.
        form.findViewById<View>(R.id.switchAllDay).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, form.findViewById<View>(R.id.llTimePickerView).visibility)
        // Still four rows, so saving an opened entry updates it instead of adding one.
        activity.savedBackToList(form, 4)

        assertEquals("Blocked date updated", ShadowToast.getTextOfLatestToast())
        val edited = stubDates().single { it.id == 702L }
        // An all-day entry is sent from 00:00:00 on its start day to 23:59:59 on its end day. Its
        // name is kept and its id stays 702.
        assertEquals(listOf("Work trip", "${today.plusDays(30)}T00:00:00", "${today.plusDays(32)}T23:59:59", true),
            listOf(edited.name, edited.startsAt, edited.endsAt, edited.allDay))
        assertEquals(3, stubDates().size)
    }

    @Test
    fun aDeleteIsConfirmedAndShowsTheServersMessage() {
        val activity = open()
        idleUntil("the list") { activity.rows().size == 4 }
        val form = activity.tapRow(shown.format(today.minusDays(20)))
        form.findViewById<View>(R.id.btnDelete).performClick()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.NEGATIVE).performClick()
        idleUntil("the reloaded list") { activity.rows().size == 3 }

        assertEquals("Blocked date deleted", ShadowToast.getTextOfLatestToast())
        assertEquals("Blocked 2", activity.rows()[0])
        // The two remaining seeded entries keep their order.
        assertEquals(listOf(701L, 702L), stubDates().map { it.id })
    }

    @Test
    fun noBlockedDatesAndAFailedCallShowTheirMessages() {
        // All three seeded entries are deleted through the service so the list opens empty.
        listOf(701, 702, 703).forEach { service.deleteBlockedAssignments(it.toString()).result() }
        fun message(activity: MyAvailabilityActivity) = activity.findViewById<TextView>(R.id.txtMyAvailabilityEmptyMessage)
        open().let { activity ->
            idleUntil("the message") { message(activity)?.visibility == View.VISIBLE }
            assertEquals("No blocked dates yet", message(activity).text.toString())
            assertTrue(activity.rows().isEmpty())
            stub.server.stop()
            // ViewModelProvider on the activity returns the instance the activity already uses, so
            // refreshTabs reloads the screen's own list against the stopped server.
            ViewModelProvider(activity)[MyAvailabilityViewModel::class.java].refreshTabs()
            idleUntil("the error") { message(activity).text.startsWith("Something went wrong") }
        }
    }

    /**
     * The first value the flow gives, read blocking.
     */
    private fun AddMyAvailabilityViewModel.saveable() = runBlocking { isSaveEnabled.first() }

    private fun AddMyAvailabilityViewModel.on(day: LocalDate, end: LocalDate = day) {
        // clear() drops the current time fields before the date is set, and months are zero-based.
        setStartDate(Calendar.getInstance().apply { clear(); set(day.year, day.monthValue - 1, day.dayOfMonth) })
        setEndDate(Calendar.getInstance().apply { clear(); set(end.year, end.monthValue - 1, end.dayOfMonth) })
    }

    @Test
    fun saveIsEnabledOnlyForACompleteForwardRange() {
        val day = today.plusDays(3)
        AddMyAvailabilityViewModel().apply {
            // Save stays off until both dates and both times are set, and the end must come
            // strictly after the start.
            assertFalse(saveable())
            setStartDate(Calendar.getInstance())
            setStartTime(9, 0)
            setEndTime(10, 0)
            assertFalse("no end date", saveable())
            on(day)
            assertTrue(saveable())
            setEndTime(9, 0)
            assertFalse("an empty range", saveable())
            setEndTime(8, 30)
            assertFalse("the end before the start", saveable())
            setEndTimeAMPMTime(false)
            // setEndTimeAMPMTime(false) turns the 8:30 end into hour 20, which passes the 9:00
            // start.
            assertEquals(20, viewState.value.endTimeHour)
            assertTrue(saveable())
            // An end date before the start date blocks save even when the times are in order, and
            // turning on all day does not lift that.
            on(day, day.minusDays(1))
            assertFalse("the end date before the start date", saveable())
            setAllDay(true)
            assertFalse(saveable())
            on(day)
            setEndTime(0, 0)
            // With all day on and a valid date range, an end of 0:00 before a 9:00 start still
            // saves.
            assertTrue("all day ignores the times", saveable())
        }
    }

    /**
     * The model is filled by the given block and saved, then the test waits until its state is
     * neither null nor Loading. A state other than Success fails the cast. The saved details come
     * from the second part of the pair in the result.
     */
    private fun saved(form: AddMyAvailabilityViewModel.() -> Unit): BlockedAvailabilityDetails {
        val model = AddMyAvailabilityViewModel().apply(form)
        model.saveMyAvailability()
        idleUntil("the stub") { model.addMyAvailabilityItem.value.let { it != null && it != CallState.Loading } }
        return (model.addMyAvailabilityItem.value as CallState.Success).data.second.data!!
    }

    @Test
    fun theRequestForSingleDayMultiDayAndAllDayEntries() {
        val day = today.plusDays(4)
        saved { on(day); setStartTime(9, 0); setEndTime(10, 30) }.let {
            // Same day: an end of 10:30 is sent as 10:29:59, and singleDay is true.
            assertEquals(listOf("${day}T09:00:00", "${day}T10:29:59", false, true), listOf(it.startsAt, it.endsAt, it.allDay, it.singleDay))
        }
        // setStartTimeAMPMTime(false) makes 8:00 a 20:00 start. The 7:00 end lands two days later
        // as 06:59:59, and multiDay is true.
        saved { on(day, day.plusDays(2)); setStartTime(8, 0); setStartTimeAMPMTime(false); setEndTime(7, 0) }.let {
            assertEquals(listOf("${day}T20:00:00", "${day.plusDays(2)}T06:59:59", false, true), listOf(it.startsAt, it.endsAt, it.allDay, it.multiDay))
        }
        // All day replaces both times, giving 00:00:00 on the first day and 23:59:59 on the last.
        saved { on(day, day.plusDays(1)); setStartTime(13, 0); setEndTime(9, 0); setAllDay(true) }.let {
            assertEquals(listOf("${day}T00:00:00", "${day.plusDays(1)}T23:59:59", true), listOf(it.startsAt, it.endsAt, it.allDay))
        }
    }
}
