/*
 * Binds one availability entry to a list row, showing its showDateTime and sending that entry to
 * the supplied listener when the text is tapped.
 */
package com.norrevex.genesisapp.servicePlanning.myAvailability

import androidx.recyclerview.widget.RecyclerView
import com.norrevex.genesisapp.databinding.MyAvailabilityItemBinding

class MyAvailabilityDetailsViewHolder(
    val binding: MyAvailabilityItemBinding,
    val clickTypeItemListener: (MyAvailabilityListItem.MyAvailabilityItem) -> Unit
) : RecyclerView.ViewHolder(binding.root) {

    fun setItem(myAvailabilityItemDetails: MyAvailabilityListItem.MyAvailabilityItem) {
        binding.txtMyAvailabilityItem.text = myAvailabilityItemDetails.showDateTime
        // Set again on every bind, so a recycled row reports only its current entry.
        binding.txtMyAvailabilityItem.setOnClickListener {
            clickTypeItemListener(myAvailabilityItemDetails)
        }
    }


}
