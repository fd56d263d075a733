package com.norrevex.genesisapp.api

import com.norrevex.genesisapp.attendance.AttendanceGroup
import mb.android.kits.sccrm.checkin.net.response.Metadata
import mb.android.kits.sccrm.directory.net.response.GetPersonResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

/** The church CRM server: the session exchange, the signed-in person, check-in metadata and groups. */
interface ChurchCrmApi {
    @POST("auth/unity")
    fun authUnity(@Body request: ChurchCrmAuthForUnityRequest): Call<ChurchCrmAuthResponse>

    @GET("people/me")
    fun me(@Header(SESSION_HEADER) sessionId: String): Call<GetPersonResponse>

    @GET("checkin/metadata")
    fun metadata(@Header(SESSION_HEADER) sessionId: String): Call<Metadata>

    /** The groups of [ids] (comma-separated), or every group when [ids] is null. */
    @GET("groups")
    suspend fun groups(@Header(SESSION_HEADER) sessionId: String, @Query("ids") ids: String?): ChurchCrmGroupsResponse

    companion object {
        const val SESSION_HEADER = "X-Session-Id"
    }
}

data class ChurchCrmAuthForUnityRequest(val unityToken: String)

data class ChurchCrmAuthResponse(val sessionId: String)

data class ChurchCrmGroupsResponse(val data: List<AttendanceGroup>)
