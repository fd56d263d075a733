/*
 * Feeds a RecyclerView with a mixed list of flow headers and flow detail rows. The caller replaces
 * the whole list through setServicePlanningEventItemList, which forces a full redraw.
 * getItemViewType maps each element to a layout resource ID, onCreateViewHolder inflates the
 * matching binding and holder from that ID, and onBindViewHolder hands the element at that
 * position to the holder. Only detail rows receive the click callback passed to the constructor.
 */
package com.norrevex.genesisapp.servicePlanning.flow

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.norrevex.genesisapp.R
import com.norrevex.genesisapp.databinding.ServicePlanningServiceFlowHeaderItemBinding
import com.norrevex.genesisapp.databinding.ServicePlanningServiceFlowItemBinding

/**
 * Layout resource IDs double as view type codes, so the two row types stay distinct without a
 * separate numbering scheme.
 */
private const val TYPE_HEADER: Int = R.layout.service_planning_service_flow_header_item
private const val TYPE_ITEM: Int = R.layout.service_planning_service_flow_item

class ServiceFlowAdapter(val clickTypeItemListener: (ServiceFlowListItem.ServiceFlowDetails) -> Unit) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Assigning this property directly does not notify the RecyclerView;
     * setServicePlanningEventItemList both assigns and notifies.
     */
    var eventList = listOf<ServiceFlowListItem>()

    override fun getItemViewType(position: Int): Int {
        // No else branch is needed because the when covers every subtype of ServiceFlowListItem,
        // so a new subtype will not compile here until it is given a view type.
        return when (eventList[position]) {
            is ServiceFlowListItem.FlowElementHeader -> TYPE_HEADER
            is ServiceFlowListItem.ServiceFlowDetails -> TYPE_ITEM
        }
    }

    override fun getItemCount() = eventList.size

    fun setServicePlanningEventItemList(eventItemList: List<ServiceFlowListItem>) {
        this.eventList = eventItemList
        // With no diff between the old and new lists, every visible row is rebound.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any view type other than the two layout IDs throws IllegalArgumentException.
        return when (viewType) {
            TYPE_HEADER -> {
                val binding = ServicePlanningServiceFlowHeaderItemBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
                ServiceFlowHeaderViewHolder(binding)
            }

            TYPE_ITEM -> {
                val binding = ServicePlanningServiceFlowItemBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
                ServiceFlowDetailsViewHolder(binding, clickTypeItemListener)
            }

            else -> throw IllegalArgumentException()
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The safe casts mean a holder whose type disagrees with the element at position is left
        // unbound instead of throwing.
        when (holder) {
            is ServiceFlowHeaderViewHolder -> {
                eventList[position].let { element ->
                    (element as? ServiceFlowListItem.FlowElementHeader)?.let { holder.setItem(it) }
                }
            }

            is ServiceFlowDetailsViewHolder -> {
                eventList[position].let { element ->
                    (element as? ServiceFlowListItem.ServiceFlowDetails)?.let { holder.setItem(it) }
                }
            }
        }
    }
}
