package com.norrevex.genesisapp.api.serviceplanning

import com.norrevex.genesisapp.servicePlanning.ServicePlanningAssignmentResponse

/** An assignment in a list: the same shape as the one that getServicePlanningAssignment returns. */
typealias ServicePlanningAssignmentsResponseItem = ServicePlanningAssignmentResponse.ServicePlanningDetails
