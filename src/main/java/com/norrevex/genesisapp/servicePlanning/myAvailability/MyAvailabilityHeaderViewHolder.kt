/*
 * Binds a header row of the my availability list, showing its title and, as a number, the count of
 * entries under it.
 */
package com.norrevex.genesisapp.servicePlanning.myAvailability

import androidx.recyclerview.widget.RecyclerView
import com.norrevex.genesisapp.databinding.MyAvailabilityItemHeaderBinding

class MyAvailabilityHeaderViewHolder(val binding: MyAvailabilityItemHeaderBinding) :
    RecyclerView.ViewHolder(binding.root) {

    fun setItem(header: MyAvailabilityListItem.Header) {
        binding.txtHeaderTitle.text = header.title
        binding.txtHeaderCount.text = header.count.toString()
    }
}
