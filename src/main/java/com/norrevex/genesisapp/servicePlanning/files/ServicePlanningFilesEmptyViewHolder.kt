/*
 * Binds the empty-category row of the files list, putting the hint that the list item carries for
 * that category into its one text view.
 */
package com.norrevex.genesisapp.servicePlanning.files

import com.norrevex.genesisapp.databinding.ServicePlanningFilesEmptyCategoryBinding

class ServicePlanningFilesEmptyViewHolder(
    val binding: ServicePlanningFilesEmptyCategoryBinding
) : ServicePlanningFilesListAdapter.ViewHolder(binding.root) {

    fun setItem(empty: ServicePlanningFilesListItem.EmptyCategory) {
        binding.servicePlanningFilesEmptyText.text = empty.emptyTextHint
    }
}
