/*
 * Shows the selector sheet over an activity whose view model holds three items and a header, then
 * checks the bound rows and that only the flagged item shows its check. It also checks that the
 * first tap is reported and the second is not, and that the selection event is not replayed to a
 * later observer.
 */
package com.norrevex.fmskit.list

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.norrevex.genesisapp.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BottomSheetSelectorFragmentTest {

    @Test
    fun listsTheItemsUnderTheHeaderAndReportsATapOnce() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // The view model comes from the activity's store; the header and rows asserted below come
        // from this instance, so the sheet reads the same one.
        val viewModel = ViewModelProvider(activity)[BottomSheetSelectorViewModel::class.java]
        val items = listOf(
            BottomSheetSelectorItem("Accepted", false, 1),
            BottomSheetSelectorItem("Tentative", true, 2),
            BottomSheetSelectorItem("Declined", false, 3)
        )
        viewModel.initialize(items, "Update status")
        val selected = mutableListOf<BottomSheetSelectorItem<*>>()
        viewModel.itemSelectedEvent.observe(activity) { selected += it }

        val sheet = BottomSheetSelectorFragment<Int>()
        sheet.show(activity.supportFragmentManager, "bottomSheetSelector")
        // Runs the pending fragment transaction so the sheet's view exists before requireView.
        shadowOf(Looper.getMainLooper()).idle()
        val root = sheet.requireView()
        val list = root.findViewById<RecyclerView>(R.id.bottomSheetList)
        // Without a measure and layout pass the RecyclerView creates no child rows and childCount
        // stays 0.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 1000)

        assertEquals("Update status", root.findViewById<TextView>(R.id.bottomSheetHeader).text.toString())
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        assertEquals(listOf("Accepted", "Tentative", "Declined"),
            rows.map { it.findViewById<TextView>(R.id.bottomSheetItemName).text.toString() })
        // The check follows each item's second argument: only "Tentative" was built with true.
        assertEquals(listOf(View.INVISIBLE, View.VISIBLE, View.INVISIBLE),
            rows.map { it.findViewById<View>(R.id.bottomSheetItemCheck).visibility })

        rows[2].performClick()
        rows[0].performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // Only the first tap, on "Declined", arrives, and the sheet is gone from the fragment
        // manager after it.
        assertEquals(listOf(items[2]), selected)
        assertNull(activity.supportFragmentManager.findFragmentByTag("bottomSheetSelector"))

        // A screen that starts observing later is not handed the old selection.
        val late = mutableListOf<BottomSheetSelectorItem<*>>()
        viewModel.itemSelectedEvent.observe(activity) { late += it }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<BottomSheetSelectorItem<*>>(), late)
    }
}
