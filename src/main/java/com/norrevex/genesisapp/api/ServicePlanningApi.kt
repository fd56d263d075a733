/*
 * Declares the service planning endpoints for Retrofit, which builds the calling code from the
 * annotations: each method's path, query and body come from its parameters, and all methods share
 * the two header names in the companion. The session comes from authUnity, and its token goes into
 * the Authorization header as "Bearer <token>". Each method returns a Retrofit Call that does
 * nothing until it is executed or enqueued; ServicePlanningCallWrapper runs such calls after
 * making sure a session exists.
 */
package com.norrevex.genesisapp.api

import com.norrevex.genesisapp.api.serviceplanning.AddMyAvailabilityRequest
import com.norrevex.genesisapp.api.serviceplanning.BlockedAvailabilityListResponse
import com.norrevex.genesisapp.api.serviceplanning.BlockedAvailabilityResponse
import com.norrevex.genesisapp.api.serviceplanning.ServicePlanningAssignmentsPagedResponse
import com.norrevex.genesisapp.api.serviceplanning.ServicePlanningAssignmentsResponseItem
import com.norrevex.genesisapp.api.serviceplanning.ServicePlanningAuthForUnityRequest
import com.norrevex.genesisapp.api.serviceplanning.ServicePlanningAuthResponse
import com.norrevex.genesisapp.api.serviceplanning.AssignmentStatusUpdate
import com.norrevex.genesisapp.servicePlanning.RehearsalListModel
import com.norrevex.genesisapp.servicePlanning.ServicePlanningAssignmentResponse
import com.norrevex.genesisapp.servicePlanning.files.ServicePlanningFilesResponse
import com.norrevex.genesisapp.servicePlanning.flow.ServiceFlowItem
import com.norrevex.genesisapp.servicePlanning.flow.ServiceFlowItemResponse

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The service planning server's REST API. Every call carries the API key; all but the Unity-token exchange carry
 * the session's bearer token. Dates are MM/dd/yyyy (or yyyy-MM-dd), date-times yyyy-MM-dd'T'HH:mm:ss.
 */
interface ServicePlanningApi {

    /**
     * The one call without an Authorization header: it is how a bearer token is first obtained, in
     * exchange for the Unity token.
     */
    @POST("auth/unity")
    fun authUnity(
        @Header(API_KEY) apiKey: String,
        @Body request: ServicePlanningAuthForUnityRequest
    ): Call<ServicePlanningAuthResponse>

    /**
     * Takes no userId, unlike userAssignments; the range is given as two date strings.
     */
    @GET("assignments")
    fun assignments(
        @Header(API_KEY) apiKey: String,
        @Header(AUTHORIZATION) bearer: String,
        @Query("startDate") startDate: String,
        @Query("endDate") endDate: String
    ): Call<List<ServicePlanningAssignmentsResponseItem>>

    /**
     * userId is a Long, as ServicePlanningAuthResponse.User.id is.
     */
    @GET("users/{userId}/assignments")
    fun userAssignments(
        @Header(API_KEY) apiKey: String,
        @Header(AUTHORIZATION) bearer: String,
        @Path("userId") userId: Long,
        @Query("startDate") startDate: String,
        @Query("endDate") endDate: String
    ): Call<List<ServicePlanningAssignmentsResponseItem>>

    /** [page] counts from 1; [statuses] is a comma-joined list of request statuses (all when null). */
    @GET("users/{userId}/assignments/paged")
    fun userAssignmentsPaged(
        @Header(API_KEY) apiKey: String,
        @Header(AUTHORIZATION) bearer: String,
        @Path("userId") userId: Long,
        @Query("startDate") startDate: String,
        @Query("endDate") endDate: String,
        @Query("page") page: Int,
        @Query("perPage") perPage: Int,
        @Query("includeDetails") includeDetails: Boolean,
        @Query("statuses") statuses: String?,
        @Query("sort") sort: String
    ): Call<ServicePlanningAssignmentsPagedResponse>

    /**
     * assignmentId is a String here, while userId is a Long; it is placed in the path as given.
     */
    @GET("assignments/{assignmentId}")
    fun getServicePlanningAssignment(
        @Header(API_KEY) apiKey: String,
        @Header(AUTHORIZATION) bearer: String,
        @Path("assignmentId") assignmentId: String
    ): Call<ServicePlanningAssignmentResponse>

    /**
     * Takes no page or perPage, yet answers with the paged shape: data plus totalRecords.
     */
    @GET("events/{eventId}/assignments")
    fun getEventAssignmentsList(
        @Header(API_KEY) apiKey: String,
        @Header(AUTHORIZATION) bearer: String,
        @Path("eventId") eventId: String,
        @Query("includeDetails") includeDetails: Boolean
    ): Call<ServicePlanningAssignmentsPagedResponse>

    /**
     * includeDetails is sent as true or false in the query string.
     */
    @GET("events/{eventId}/rehearsals")
    fun getRehearsalList(
        @Header(API_KEY) apiKey: String,
        @Header(AUTHORIZATION) bearer: String,
        @Path("eventId") eventId: String,
        @Query("includeDetails") includeDetails: Boolean
    ): Call<RehearsalListModel>

    /**
     * Answers with a bare list of flow items, while getServiceFlowDetails wraps one item in
     * ServiceFlowItemResponse.
     */
    @GET("events/{eventId}/flows")
    fun getServiceFlowList(
        @Header(API_KEY) apiKey: String,
        @Header(AUTHORIZATION) bearer: String,
        @Path("eventId") eventId: String
    ): Call<List<ServiceFlowItem>>

    @GET("events/{eventId}/files")
    fun getServiceFlowFileList(
        @Header(API_KEY) apiKey: String,
        @Header(AUTHORIZATION) bearer: String,
        @Path("eventId") eventId: String
    ): Call<ServicePlanningFilesResponse>

    /** One service flow item by its id (eventflowID). */
    @GET("flows/{flowId}")
    fun getServiceFlowDetails(
        @Header(API_KEY) apiKey: String,
        @Header(AUTHORIZATION) bearer: String,
        @Path("flowId") flowId: String
    ): Call<ServiceFlowItemResponse>

    /**
     * The new status and the optional note travel in the request body; the answer is a list of
     * assignment items.
     */
    @PUT("assignments/{assignmentId}/status")
    fun setAssignmentStatus(
        @Header(API_KEY) apiKey: String,
        @Header(AUTHORIZATION) bearer: String,
        @Path("assignmentId") assignmentId: String,
        @Body request: AssignmentStatusUpdate.Request
    ): Call<List<ServicePlanningAssignmentsResponseItem>>

    /**
     * Takes only the user id, with no date range, and answers with data and totalRecords, both
     * possibly null.
     */
    @GET("users/{userId}/blocked-dates")
    fun getBlockedAssignments(
        @Header(API_KEY) apiKey: String,
        @Header(AUTHORIZATION) bearer: String,
        @Path("userId") userId: Long
    ): Call<BlockedAvailabilityListResponse>

    @POST("blocked-dates")
    fun addBlockedAssignments(
        @Header(API_KEY) apiKey: String,
        @Header(AUTHORIZATION) bearer: String,
        @Body request: AddMyAvailabilityRequest
    ): Call<BlockedAvailabilityResponse>

    /**
     * The id appears in the path; the body is the same AddMyAvailabilityRequest as for adding.
     */
    @PUT("blocked-dates/{id}")
    fun editBlockedAssignments(
        @Header(API_KEY) apiKey: String,
        @Header(AUTHORIZATION) bearer: String,
        @Path("id") id: String,
        @Body request: AddMyAvailabilityRequest
    ): Call<BlockedAvailabilityResponse>

    /**
     * Sends no body; the answer carries the server's userMessage.
     */
    @DELETE("blocked-dates/{id}")
    fun deleteBlockedAssignments(
        @Header(API_KEY) apiKey: String,
        @Header(AUTHORIZATION) bearer: String,
        @Path("id") id: String
    ): Call<BlockedAvailabilityResponse>

    companion object {
        // Header names; Retrofit puts each annotated argument's value under them.
        const val API_KEY = "x-api-key"
        const val AUTHORIZATION = "Authorization"
    }
}
