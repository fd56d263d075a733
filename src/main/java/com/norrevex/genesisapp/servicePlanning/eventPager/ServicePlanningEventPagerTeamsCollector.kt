/*
 * Derives the team filter options from the assignment list. On success it resets the view model's
 * last selected filter and emits the localized all-teams label, followed by each distinct team
 * name. Any other state emits an empty list.
 */
package com.norrevex.genesisapp.servicePlanning.eventPager

import com.norrevex.fmskit.network.CallState
import com.norrevex.genesisapp.R
import com.norrevex.genesisapp.servicePlanning.ServicePlanningListItem
import com.norrevex.genesisapp.utils.getString

import kotlinx.coroutines.flow.FlowCollector

class ServicePlanningEventPagerTeamsCollector(
    private val viewModel: ServicePlanningEventPagerViewModel,
    private val collector: FlowCollector<List<String>>,
) : FlowCollector<CallState<List<ServicePlanningListItem>>> {
    override suspend fun emit(value: CallState<List<ServicePlanningListItem>>) {
        val filterList =
            when (value) {
                is CallState.Success -> {
                    viewModel.lastFilterSelectedItem = ""
                    val teamNames = mutableListOf<String>()
                    teamNames.add(getString(R.string.allTeams))
                    // filterIsInstance skips Header rows. groupBy keeps the keys in first-seen
                    // order, so the team names follow the order of the incoming list.
                    teamNames.addAll(value.data.filterIsInstance<ServicePlanningListItem.UserDetails>().groupBy { it.teamName }.keys)
                    teamNames
                }

                else -> mutableListOf()
            }
        collector.emit(filterList)
    }
}
