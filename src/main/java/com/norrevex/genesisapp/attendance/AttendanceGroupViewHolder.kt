/*
 * Fills one attendance group row, writing the group's name and member count into the bound views.
 */
package com.norrevex.genesisapp.attendance

import androidx.recyclerview.widget.RecyclerView
import com.norrevex.genesisapp.databinding.AttendanceGroupItemBinding

class AttendanceGroupViewHolder(
    val binding: AttendanceGroupItemBinding
): RecyclerView.ViewHolder(binding.root) {
    fun bind(item: AttendanceViewModel.AttendanceGroupItem){
        with(binding){
            attendanceGroupItemName.text = item.name
            // The count is an Int, so it is turned into text before being shown.
            attendanceGroupItemMemberCount.text = item.memberCount.toString()
        }
    }

}
