package com.norrevex.genesisapp.api.serviceplanning

import com.norrevex.genesisapp.servicePlanning.db.ServicePlanningSession

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** Stores the session that a Unity-token exchange returns, then tells [callback]. */
class TokenForUnityCallback(
    private val callback: Callback<ServicePlanningAuthResponse>
) : Callback<ServicePlanningAuthResponse> {

    override fun onResponse(call: Call<ServicePlanningAuthResponse>, response: Response<ServicePlanningAuthResponse>) {
        store(response)
        callback.onResponse(call, response)
    }

    override fun onFailure(call: Call<ServicePlanningAuthResponse>, t: Throwable) = callback.onFailure(call, t)

    companion object {
        /** Stores and returns the session of a successful exchange; null when the server gave none. */
        fun store(response: Response<ServicePlanningAuthResponse>): ServicePlanningSession? {
            val token = response.body()?.token
            val user = response.body()?.user
            if (!response.isSuccessful || token == null || user == null) return null
            return ServicePlanningSession(token, user).also { it.save() }
        }
    }
}
