/*
 * Shows a file's name and invokes clickListener with that file when the name is tapped. The
 * listener is reset on every bind, so it follows the holder through recycling.
 */
package com.norrevex.genesisapp.servicePlanning.flow

import androidx.recyclerview.widget.RecyclerView

import com.norrevex.genesisapp.databinding.ServiceFlowFileDetailsBinding

class ServiceFlowFileDetailsViewHolder(
    val binding: ServiceFlowFileDetailsBinding,
    val clickListener: (ServiceFlowItem.File) -> Unit
) :
    RecyclerView.ViewHolder(binding.root) {
    fun setItem(file: ServiceFlowItem.File) {
        binding.txtFileName.apply {
            text = file.fileName
            setOnClickListener {
                clickListener.invoke(file)
            }
        }
    }
}
