package com.norrevex.genesisapp.servicePlanning.flow

import androidx.recyclerview.widget.RecyclerView
import com.norrevex.genesisapp.databinding.ServicePlanningServiceFlowHeaderItemBinding

/** A divider of the service flow list: its title on a bar in the divider's colour. */
class ServiceFlowHeaderViewHolder(val binding: ServicePlanningServiceFlowHeaderItemBinding) :
    RecyclerView.ViewHolder(binding.root) {

    fun setItem(header: ServiceFlowListItem.FlowElementHeader) {
        binding.txtHeaderTitle.text = header.headerTitle
        binding.txtHeaderTitle.setBackgroundColor(header.dividerColor)
    }
}
