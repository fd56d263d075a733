/*
 * Packages one assignment's status change as a function that ServicePlanningCallWrapper calls once
 * a session exists, turning the status and note into the PUT request.
 */
package com.norrevex.genesisapp.api.serviceplanning

import com.norrevex.fmskit.services.Environment
import com.norrevex.genesisapp.servicePlanning.ServicePlanningListItem
import com.norrevex.genesisapp.servicePlanning.db.ServicePlanningSession

import retrofit2.Call

/** The status update that [ServicePlanningService.setAssignmentStatus] runs with the wrapper's session. */
class AssignmentStatusUpdate(
    private val status: ServicePlanningListItem.Event.Status,
    private val service: ServicePlanningService,
    private val assignmentId: String,
    private val noteText: String?
) : (ServicePlanningSession, ServicePlanningAuthResponse.User) -> Call<List<ServicePlanningAssignmentsResponseItem>> {

    /**
     * The API key is read from Environment.current() at each invocation, and the bearer header is
     * built from the session passed in, not one held here.
     */
    override fun invoke(
        session: ServicePlanningSession,
        user: ServicePlanningAuthResponse.User
    ): Call<List<ServicePlanningAssignmentsResponseItem>> =
        service.getApi().setAssignmentStatus(
            Environment.current().servicePlanningApiKey,
            "Bearer ${session.token}",
            assignmentId,
            Request(status.asRequestStatus(), noteText)
        )

    data class Request(val status: String, val note: String? = null)
}
