/*
 * Binds a files-list category header by writing its title into the bound text view.
 */
package com.norrevex.genesisapp.servicePlanning.files

import com.norrevex.genesisapp.databinding.ServicePlanningFilesCategoryHeaderBinding

class ServicePlanningFilesCategoryHeaderViewHolder(
    val binding: ServicePlanningFilesCategoryHeaderBinding
) : ServicePlanningFilesListAdapter.ViewHolder(binding.root) {

    fun setItem(header: ServicePlanningFilesListItem.CategoryHeader) {
        // Overwrites any text left from a recycled row.
        binding.servicePlanningFilesCategoryHeaderText.text = header.fileTypeTitle
    }
}
