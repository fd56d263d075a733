/*
 * Binds one file row to its icon and name, and makes a tap on the row pass that file to the
 * listener the adapter supplies.
 */
package com.norrevex.genesisapp.servicePlanning.files

import com.norrevex.genesisapp.databinding.ServicePlanningFilesFilenameItemBinding

class ServicePlanningFilesFilenameViewHolder(
    val binding: ServicePlanningFilesFilenameItemBinding,
    val clickListener: (ServicePlanningFilesListItem.File) -> Unit
) : ServicePlanningFilesListAdapter.ViewHolder(binding.root) {

    fun setItem(file: ServicePlanningFilesListItem.File) {
        binding.servicePlanningFilesFilenameIcon.setImageResource(file.iconResource)
        binding.servicePlanningFilesFilenameText.setText(file.fileName)
        // The listener is set again on every bind, so a recycled row reports the file it currently
        // shows.
        binding.root.setOnClickListener { clickListener(file) }
    }
}
