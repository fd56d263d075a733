package com.norrevex.genesisapp.api.serviceplanning

/** One page of assignments; [totalRecords] counts all that match, over every page. */
data class ServicePlanningAssignmentsPagedResponse(
    val data: List<ServicePlanningAssignmentsResponseItem> = emptyList(),
    val totalRecords: Long = 0
)
