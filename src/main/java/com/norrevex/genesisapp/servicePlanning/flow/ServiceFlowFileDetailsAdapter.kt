/*
 * Lists the files of a flow item, one row each, and reports taps through clickListener.
 * setFlowFileItemList swaps the whole list and redraws. onCreateViewHolder attaches a row-level
 * listener once per holder that looks up the file by the holder's current position, while
 * onBindViewHolder only passes the file to the holder for display.
 */
package com.norrevex.genesisapp.servicePlanning.flow

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.norrevex.genesisapp.R
import com.norrevex.genesisapp.databinding.ServiceFlowFileDetailsBinding

class ServiceFlowFileDetailsAdapter(val clickListener: (ServiceFlowItem.File) -> Unit) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var fileList = listOf<ServiceFlowItem.File>()

    override fun getItemCount() = fileList.size

    fun setFlowFileItemList(files: List<ServiceFlowItem.File>) {
        this.fileList = files
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val binding = ServiceFlowFileDetailsBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )

        val holder = ServiceFlowFileDetailsViewHolder(binding, clickListener)

        // Resolve the clicked row's own file rather than the last one bound
        binding.servicePlanningFlowDetailsFile.setOnClickListener {
            // bindingAdapterPosition is NO_POSITION (-1) while a row is pending removal or layout,
            // and getOrNull turns that into null, so such taps are ignored.
            fileList.getOrNull(holder.bindingAdapterPosition)?.let { fileItem -> clickListener.invoke(fileItem) }
        }

        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is ServiceFlowFileDetailsViewHolder -> {
                holder.setItem(fileList[position])
            }
        }
    }

    /**
     * There is only one row layout, so its resource ID serves as the constant view type.
     */
    override fun getItemViewType(position: Int): Int {
        return R.layout.service_flow_file_details
    }
}
