package com.norrevex.genesisapp.servicePlanning

/** The rehearsals of an event. */
data class RehearsalListModel(
    val data: List<ServicePlanningAssignmentResponse.ServicePlanningDetails.Rehearsal> = emptyList(),
    val totalRecords: Long = 0
)
