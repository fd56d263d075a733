/*
 * Feeds attendance group rows to a RecyclerView. The fragment hands in each new list through
 * updateItems. Every row is inflated into a holder and filled from the item at its position.
 */
package com.norrevex.genesisapp.attendance

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.norrevex.genesisapp.databinding.AttendanceGroupItemBinding

class AttendanceGroupsAdapter(
    private var items: List<AttendanceViewModel.AttendanceGroupItem> = emptyList()
) : RecyclerView.Adapter<AttendanceGroupViewHolder>() {

    /**
     * The whole list is replaced and every row redrawn, with no comparison of old and new items.
     * The lint warning about this is suppressed.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun updateItems(items: List<AttendanceViewModel.AttendanceGroupItem>){
        this.items = items
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): AttendanceGroupViewHolder {
        return AttendanceGroupViewHolder(
            AttendanceGroupItemBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
        )
    }

    override fun getItemCount(): Int {
       return items.size
    }

    override fun onBindViewHolder(
        holder: AttendanceGroupViewHolder,
        position: Int
    ) {
        holder.bind(item = items[position])
    }
}
