/*
 * Shows a mixed list of ServicePlanningListItem rows. The layout resource id of each item's kind
 * doubles as its view type. onCreateViewHolder inflates the matching binding and keeps it untyped
 * in ViewHolder, and onBindViewHolder branches on the binding's class and casts the item to match.
 * The list is replaced whole by setServicePlanningEventItemList, and taps on event rows are passed
 * to onEventClicked.
 */
package com.norrevex.genesisapp.servicePlanning

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.norrevex.genesisapp.R
import com.norrevex.genesisapp.databinding.ItemServicePlanningEventBinding
import com.norrevex.genesisapp.databinding.ItemServicePlanningHeaderBinding
import com.norrevex.genesisapp.databinding.ItemServicePlanningRehearsalBinding
import com.norrevex.genesisapp.databinding.ItemServicePlanningUserBinding

/** Rows of the service planning lists: the user's events, headers, an event's rehearsals and its assigned people. */
class EventListAdapter(
    private val onEventClicked: (ServicePlanningListItem.Event) -> Unit = {}
) : RecyclerView.Adapter<EventListAdapter.ViewHolder>() {

    // Readable from outside so the hosting list can collect every event currently shown when one
    // is opened; only the setter below may change it.
    var items: List<ServicePlanningListItem> = emptyList()
        private set

    @SuppressLint("NotifyDataSetChanged")
    fun setServicePlanningEventItemList(list: List<ServicePlanningListItem>) {
        items = list
        // Every row is rebound because no diff is computed; the suppressed lint warning is about
        // that cost.
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    // Using the layout id as the view type keeps the types distinct without extra constants. The
    // when over the sealed class must cover every subtype, so a new row kind does not compile
    // until it is given a layout.
    override fun getItemViewType(position: Int) = when (items[position]) {
        is ServicePlanningListItem.Header -> R.layout.item_service_planning_header
        is ServicePlanningListItem.Event -> R.layout.item_service_planning_event
        is ServicePlanningListItem.Rehearsals -> R.layout.item_service_planning_rehearsal
        is ServicePlanningListItem.UserDetails -> R.layout.item_service_planning_user
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            R.layout.item_service_planning_header -> ItemServicePlanningHeaderBinding.inflate(inflater, parent, false).let { ViewHolder(it.root, it) }
            R.layout.item_service_planning_event -> ItemServicePlanningEventBinding.inflate(inflater, parent, false).let { ViewHolder(it.root, it) }
            R.layout.item_service_planning_rehearsal -> ItemServicePlanningRehearsalBinding.inflate(inflater, parent, false).let { ViewHolder(it.root, it) }
            else -> ItemServicePlanningUserBinding.inflate(inflater, parent, false).let { ViewHolder(it.root, it) }
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        // This works only while getItemViewType and onCreateViewHolder pair each item kind with
        // its binding; if they drift apart, the casts below throw ClassCastException.
        when (val binding = holder.binding) {
            is ItemServicePlanningHeaderBinding -> (item as ServicePlanningListItem.Header).let {
                binding.txtHeaderTitle.text = it.title
                // The count text is still filled in when hidden; a count of zero shows the header
                // title alone.
                binding.txtHeaderCount.isVisible = it.count > 0
                binding.txtHeaderCount.text =
                    binding.root.resources.getQuantityString(R.plurals.service_planning_event_count, it.count, it.count)
            }
            is ItemServicePlanningEventBinding -> (item as ServicePlanningListItem.Event).let { event ->
                binding.txtEventTitle.text = event.title
                // Empty parts are dropped before joining, so an event without a time shows just
                // its date, with no trailing space.
                binding.txtEventDate.text = listOf(event.dateWithYear, event.time.uppercase()).filter { it.isNotEmpty() }.joinToString(" ")
                binding.txtEventLocation.text = event.location
                // With team "Band" and an empty role this gives "Band", not "Band · ".
                binding.txtEventRole.text = listOf(event.team, event.role).filter { it.isNotEmpty() }.joinToString(" · ")
                binding.imgEventStatus.setImageResource(event.iconResource)
                // The listener is set on each bind because holders are reused for other events,
                // and a listener from an earlier bind would report the wrong event.
                binding.root.setOnClickListener { onEventClicked(event) }
            }
            is ItemServicePlanningRehearsalBinding -> (item as ServicePlanningListItem.Rehearsals).let {
                binding.txtRehearsalDate.text = it.dateWithYear
                binding.txtRehearsalTime.text = it.time.uppercase()
                binding.txtRehearsalLocation.text = it.location
                binding.txtRehearsalNotes.text = it.notes
                // Rows without notes hide the notes view, so an empty line does not take up space.
                binding.txtRehearsalNotes.isVisible = it.notes.isNotEmpty()
            }
            is ItemServicePlanningUserBinding -> (item as ServicePlanningListItem.UserDetails).let {
                binding.txtUserName.text = it.name
                binding.txtUserRole.text = it.roleName
                binding.imgUserStatus.setImageResource(it.status.iconId)
            }
        }
    }

    /** [binding]: the row's view binding. */
    class ViewHolder(view: View, val binding: Any) : RecyclerView.ViewHolder(view)
}
