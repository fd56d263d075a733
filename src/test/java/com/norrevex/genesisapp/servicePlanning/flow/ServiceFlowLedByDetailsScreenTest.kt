/*
 * Checks the led-by details screen, which reads its item from the activity-scoped
 * ServiceFlowViewModel rather than from arguments. load points the view model at one flow item,
 * requests its details from the stub, and waits until refreshing is false. The screen is added
 * only after the first load and must then follow a second load in place. rows renders each visible
 * row as "# title" for a header, or as the non-empty name and note joined by " / ", so that a
 * whole list compares as one list of strings.
 */
package com.norrevex.genesisapp.servicePlanning.flow

import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.norrevex.genesisapp.R
import com.norrevex.stubs.StubServerRule
import com.norrevex.stubs.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The led-by details screen on the activity's ServiceFlowViewModel, loading items of event 5003 from the stub. */
@RunWith(RobolectricTestRunner::class)
class ServiceFlowLedByDetailsScreenTest {
    @get:Rule
    val stub = StubServerRule()

    private fun ServiceFlowViewModel.load(flowId: Long) {
        setServiceDetails(ServiceFlowListItem.ServiceFlowDetails(flowId))
        getServiceFlowDetails()
        // The extra idle lets the observers that redraw the screen run after refreshing changes.
        idleUntil("item $flowId") { !refreshing.value }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun RecyclerView.rows() = (0 until childCount).map { i ->
        val row = getChildAt(i)
        // Only header rows have the title view; other rows give null there and fall back to name
        // and note. An empty note is dropped, so a role row shows just its name.
        row.findViewById<TextView>(R.id.txtHeaderTitle)?.let { "# ${it.text}" }
            ?: listOf(R.id.txtUserName, R.id.txtUserNote).map { row.findViewById<TextView>(it).text }.filter { it.isNotEmpty() }.joinToString(" / ")
    }

    @Test
    fun theLeaderSectionShowsOnlyForAnItemWithAResponsiblePerson() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // Taken from the activity, so the screen added below gets this same instance.
        val viewModel = ViewModelProvider(activity)[ServiceFlowViewModel::class.java]
        viewModel.load(500304) // "Opening song": responsible Sam Rivera; a person, an assigned person and a role
        activity.supportFragmentManager.beginTransaction()
            .add(android.R.id.content, ServiceFlowLedByDetailsScreen.newInstance()).commitNow()
        shadowOf(Looper.getMainLooper()).idle()
        val list = activity.findViewById<RecyclerView>(R.id.rvLedByUserList)

        assertEquals("Opening song", activity.findViewById<TextView>(R.id.txtEventDate).text.toString())
        assertEquals(
            listOf("# Led by", "Sam Rivera", "# People", "Jordan Avery / Keys intro", "Priya Shah / Harmony on chorus", "Drums"),
            list.rows()
        )

        // With nobody responsible, the Led by section disappears entirely and only the People
        // header remains.
        viewModel.load(500305) // "Second song": nobody responsible, one person
        assertEquals(listOf("# People", "Sam Rivera"), list.rows())
        assertEquals("Second song", activity.findViewById<TextView>(R.id.txtEventDate).text.toString())
    }
}
