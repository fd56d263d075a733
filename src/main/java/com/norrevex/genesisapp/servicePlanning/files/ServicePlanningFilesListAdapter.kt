/*
 * Shows category headers, song names, files and empty-category placeholders as one flat
 * RecyclerView list. Each item's layout resource id doubles as its view type, so getItemViewType
 * and onCreateViewHolder must list the same four layouts. onBindViewHolder then pairs each holder
 * with the matching item kind. Only file rows get the click listener, which the caller uses to
 * open the tapped file. The whole list is replaced through setItems.
 */
package com.norrevex.genesisapp.servicePlanning.files

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.norrevex.genesisapp.R
import com.norrevex.genesisapp.databinding.ServicePlanningFilesCategoryHeaderBinding
import com.norrevex.genesisapp.databinding.ServicePlanningFilesEmptyCategoryBinding
import com.norrevex.genesisapp.databinding.ServicePlanningFilesFilenameItemBinding
import com.norrevex.genesisapp.databinding.ServicePlanningFilesSongNameItemBinding

class ServicePlanningFilesListAdapter(
    val clickListener: (ServicePlanningFilesListItem.File) -> Unit
) : RecyclerView.Adapter<ServicePlanningFilesListAdapter.ViewHolder>() {

    /**
     * Every adapter callback reads this list; assigning it directly skips the redraw that setItems
     * triggers.
     */
    var eventList: List<ServicePlanningFilesListItem> = emptyList()

    /**
     * This when has no else branch, so every item kind must be mapped to a layout here.
     */
    override fun getItemViewType(position: Int): Int {
        return when (eventList[position]) {
            is ServicePlanningFilesListItem.CategoryHeader -> R.layout.service_planning_files_category_header
            is ServicePlanningFilesListItem.SongName -> R.layout.service_planning_files_song_name_item
            is ServicePlanningFilesListItem.File -> R.layout.service_planning_files_filename_item
            is ServicePlanningFilesListItem.EmptyCategory -> R.layout.service_planning_files_empty_category
        }
    }

    override fun getItemCount(): Int {
        return eventList.size
    }

    /**
     * Swaps in the new list and rebinds every row instead of working out which rows changed.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun setItems(eventItemList: List<ServicePlanningFilesListItem>) {
        eventList = eventItemList
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(
        parent: ViewGroup, viewType: Int
    ): ViewHolder {
        // viewType is the layout id returned by getItemViewType; any other value throws
        // IllegalArgumentException.
        return when (viewType) {
            R.layout.service_planning_files_category_header -> {
                val binding = ServicePlanningFilesCategoryHeaderBinding.inflate(
                    LayoutInflater.from(parent.context), parent, false
                )
                ServicePlanningFilesCategoryHeaderViewHolder(binding)
            }
            R.layout.service_planning_files_song_name_item -> {
                val binding = ServicePlanningFilesSongNameItemBinding.inflate(
                    LayoutInflater.from(parent.context), parent, false
                )
                ServicePlanningFilesSongNameViewHolder(binding)
            }
            R.layout.service_planning_files_filename_item -> {
                val binding = ServicePlanningFilesFilenameItemBinding.inflate(
                    LayoutInflater.from(parent.context), parent, false
                )
                // Only this holder receives the click listener; the other row kinds get no tap
                // handling from the adapter.
                ServicePlanningFilesFilenameViewHolder(binding, clickListener)
            }
            R.layout.service_planning_files_empty_category -> {
                val binding = ServicePlanningFilesEmptyCategoryBinding.inflate(
                    LayoutInflater.from(parent.context), parent, false
                )
                ServicePlanningFilesEmptyViewHolder(binding)
            }
            else -> throw IllegalArgumentException()
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Each branch casts the item at this position safely, so when the holder and item kinds
        // disagree the row stays unbound instead of throwing.
        when (holder) {
            is ServicePlanningFilesCategoryHeaderViewHolder -> {
                (eventList[position] as? ServicePlanningFilesListItem.CategoryHeader)?.run {
                    holder.setItem(this)
                }
            }
            is ServicePlanningFilesSongNameViewHolder -> {
                (eventList[position] as? ServicePlanningFilesListItem.SongName)?.run {
                    holder.setItem(this)
                }
            }
            is ServicePlanningFilesFilenameViewHolder -> {
                (eventList[position] as? ServicePlanningFilesListItem.File)?.run {
                    holder.setItem(this)
                }
            }
            is ServicePlanningFilesEmptyViewHolder -> {
                (eventList[position] as? ServicePlanningFilesListItem.EmptyCategory)?.run {
                    holder.setItem(this)
                }
            }
        }
    }

    /**
     * Sealed base for the four row holders; Kotlin requires its direct subclasses to be in the
     * same package and module.
     */
    sealed class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
