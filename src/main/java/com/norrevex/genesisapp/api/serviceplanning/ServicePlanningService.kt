/*
 * Builds Retrofit calls against ServicePlanningApi for assignments, rehearsals, service flows and
 * blocked availability, attaching the API key from the current Environment and a bearer header
 * from ServicePlanningSession to each request. Most methods give ServicePlanningCallWrapper a
 * lambda that creates the real call, so the key and token are read when the wrapper runs that
 * lambda rather than when the method is called. Lambdas that need the user take its id from the
 * wrapper's second argument. The Unity token path reads UserSession instead and sends only the API
 * key, and logout clears the session that later bearer headers depend on.
 */
package com.norrevex.genesisapp.api.serviceplanning

import com.norrevex.fmskit.services.Environment
import com.norrevex.genesisapp.api.ServicePlanningApi
import com.norrevex.genesisapp.servicePlanning.RehearsalListModel
import com.norrevex.genesisapp.servicePlanning.ServicePlanningAssignmentResponse
import com.norrevex.genesisapp.servicePlanning.ServicePlanningListItem
import com.norrevex.genesisapp.servicePlanning.db.ServicePlanningSession
import com.norrevex.genesisapp.servicePlanning.files.ServicePlanningFilesResponse
import com.norrevex.genesisapp.servicePlanning.flow.ServiceFlowItem
import com.norrevex.genesisapp.servicePlanning.flow.ServiceFlowItemResponse
import com.norrevex.genesisapp.services.UserSession

import retrofit2.Call
import retrofit2.Callback

class ServicePlanningService(private val api: ServicePlanningApi) {

    /**
     * Returns the same api instance that every method here uses.
     */
    fun getApi() = api

    fun tokenForUnityEnqueue(callback: Callback<ServicePlanningAuthResponse>) {
        // When tokenForUnity returns null the safe call skips enqueue, so the caller's callback is
        // never invoked; otherwise the callback is wrapped in TokenForUnityCallback.
        tokenForUnity()?.enqueue(TokenForUnityCallback(callback))
    }

    // Returns null when the user session holds no Unity token.
    fun tokenForUnity(): Call<ServicePlanningAuthResponse>? {
        val userToken = UserSession.load().unityToken ?: return null
        return api.authUnity(
            Environment.current().servicePlanningApiKey, ServicePlanningAuthForUnityRequest(userToken)
        )
    }

    fun assignments(startDate: String, endDate: String): Call<List<ServicePlanningAssignmentsResponseItem>> {
        // Both lambda parameters are ignored, and key() and bearer() run inside the lambda, so
        // they reflect the environment and session at the moment the wrapper invokes it.
        return ServicePlanningCallWrapper { _, _ -> api.assignments(key(), bearer(), startDate, endDate) }
    }

    fun selfAssignments(startDate: String, endDate: String): Call<List<ServicePlanningAssignmentsResponseItem>> {
        // user.id comes from the wrapper's second lambda argument, which scopes the request to
        // that user.
        return ServicePlanningCallWrapper { _, user -> api.userAssignments(key(), bearer(), user.id, startDate, endDate) }
    }

    fun userAssignments(startDate: String, endDate: String): Call<List<ServicePlanningAssignmentsResponseItem>> {
        return ServicePlanningCallWrapper { _, user -> api.userAssignments(key(), bearer(), user.id, startDate, endDate) }
    }

    fun getServicePlanningAssignment(assignmentId: String): Call<ServicePlanningAssignmentResponse> {
        return ServicePlanningCallWrapper { _, _ -> api.getServicePlanningAssignment(key(), bearer(), assignmentId) }
    }

    fun selfAssignmentsPaged(
        startDate: String,
        endDate: String,
        page: Int,
        perPage: Int,
        statuses: List<ServicePlanningListItem.Event.Status>? = null,
        descending: Boolean
    ): Call<ServicePlanningAssignmentsPagedResponse> {
        // Statuses are converted with asRequestStatus and joined with commas. A null list passes
        // null, while an empty list passes an empty string. The sort value is worshipDate, and
        // descending picks DESC over ASC.
        return ServicePlanningCallWrapper { _, user ->
            api.userAssignmentsPaged(
                key(), bearer(), user.id, startDate, endDate, page, perPage, true, statuses?.map { it.asRequestStatus() }?.joinToString(","),
                if (descending) "worshipDate DESC" else "worshipDate ASC"
            )
        }
    }

    fun getEventAssignmentsList(eventId: String): Call<ServicePlanningAssignmentsPagedResponse> {
        // Unlike most methods, this call and getRehearsalList are created at once without
        // ServicePlanningCallWrapper, so key and bearer are read when the method is called.
        return api.getEventAssignmentsList(key(), bearer(), eventId, true)
    }

    fun getRehearsalList(eventId: String): Call<RehearsalListModel> {
        return api.getRehearsalList(key(), bearer(), eventId, true)
    }

    fun getServiceFlowList(eventId: String): Call<List<ServiceFlowItem>> {
        return ServicePlanningCallWrapper { _, _ -> api.getServiceFlowList(key(), bearer(), eventId) }
    }

    fun getServiceFlowFileList(eventId: String): Call<ServicePlanningFilesResponse> {
        return ServicePlanningCallWrapper { _, _ -> api.getServiceFlowFileList(key(), bearer(), eventId) }
    }

    fun getServiceFlowDetails(flowId: String): Call<ServiceFlowItemResponse> {
        return ServicePlanningCallWrapper { _, _ -> api.getServiceFlowDetails(key(), bearer(), flowId) }
    }

    fun setAssignmentStatus(assignmentId: String, status: ServicePlanningListItem.Event.Status, noteText: String? = null): Call<List<ServicePlanningAssignmentsResponseItem>> {
        // Hands the wrapper an AssignmentStatusUpdate built from the status, this service, the
        // assignment id and the optional note, instead of a lambda.
        return ServicePlanningCallWrapper(AssignmentStatusUpdate(status, this, assignmentId, noteText))
    }

    fun getBlockedAvailabilityList(): Call<BlockedAvailabilityListResponse> {
        return ServicePlanningCallWrapper { _, user -> api.getBlockedAssignments(key(), bearer(), user.id) }
    }

    fun addBlockedAvailabilityList(addMyAvailabilityRequest: AddMyAvailabilityRequest): Call<BlockedAvailabilityResponse> {
        return ServicePlanningCallWrapper { _, _ -> api.addBlockedAssignments(key(), bearer(), addMyAvailabilityRequest) }
    }

    fun editBlockedAssignments(addMyAvailabilityRequest: AddMyAvailabilityRequest): Call<BlockedAvailabilityResponse> {
        return ServicePlanningCallWrapper { _, _ ->
            api.editBlockedAssignments(key(), bearer(), addMyAvailabilityRequest.id.toString(), addMyAvailabilityRequest)
        }
    }

    fun deleteBlockedAssignments(deleteId: String): Call<BlockedAvailabilityResponse> {
        return ServicePlanningCallWrapper { _, _ -> api.deleteBlockedAssignments(key(), bearer(), deleteId) }
    }

    private fun bearer(): String {
        // The token is read from ServicePlanningSession on every call, so each request carries the
        // session state current when it is built.
        return "Bearer ${ServicePlanningSession.get()?.token}"
    }

    private fun key(): String {
        // Looked up on each call, so a change to Environment.current() affects every later
        // request.
        return Environment.current().servicePlanningApiKey
    }

    fun logout() {
        // Clears ServicePlanningSession, which bearer() reads for every later request.
        ServicePlanningSession.clear()
    }
}
