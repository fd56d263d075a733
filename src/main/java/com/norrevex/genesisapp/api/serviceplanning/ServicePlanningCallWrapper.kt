/*
 * Wraps a deferred service planning call as a single-use Retrofit Call. execute and enqueue first
 * take the stored session, or run the Unity-token exchange and store its result, then build the
 * real call with block and run it. The cancel flag and the inner call are shared, so a cancel made
 * before or after the inner call exists reaches it.
 */
package com.norrevex.genesisapp.api.serviceplanning

import com.norrevex.genesisapp.servicePlanning.db.ServicePlanningSession
import com.norrevex.genesisapp.services.MinistryOneService

import okhttp3.Request
import okio.Timeout
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.IOException

/**
 * A call that, when run, makes sure a service planning session exists, exchanging the Unity token for one
 * (tokenForUnity) when it does not, then runs the call that [block] makes with that session and its user. A
 * refused exchange answers with the server's error response; no Unity token at all is a failure.
 */
class ServicePlanningCallWrapper<T>(
    private val block: (ServicePlanningSession, ServicePlanningAuthResponse.User) -> Call<T>
) : Call<T> {
    /**
     * The call that block made; null until a session is in hand, so cancel, request and timeout
     * look here first.
     */
    private var call: Call<T>? = null
    private var executed = false

    @Volatile
    private var canceled = false

    private fun wrapped(session: ServicePlanningSession): Call<T> =
        block(session, session.user).also {
            call = it
            // A cancel that came before the inner call existed is applied now.
            if (canceled) it.cancel()
        }

    private fun markExecuted() = synchronized(this) {
        // A second execute or enqueue, from any thread, throws IllegalStateException, as
        // Retrofit's own calls do.
        check(!executed) { "Already executed." }
        executed = true
    }

    override fun execute(): Response<T> {
        markExecuted()
        ServicePlanningSession.get()?.let { return wrapped(it).execute() }
        val auth = MinistryOneService.servicePlanning.tokenForUnity()?.execute() ?: throw IOException(NO_UNITY_TOKEN)
        // A refused exchange becomes this call's own error response, carrying the exchange's error
        // body and raw response.
        if (!auth.isSuccessful) return Response.error(auth.errorBody()!!, auth.raw())
        val session = TokenForUnityCallback.store(auth) ?: throw IOException(NO_SESSION)
        return wrapped(session).execute()
    }

    override fun enqueue(callback: Callback<T>) {
        markExecuted()
        ServicePlanningSession.get()?.let { return wrapped(it).enqueue(callback) }
        val auth = MinistryOneService.servicePlanning.tokenForUnity()
            ?: return callback.onFailure(this, IOException(NO_UNITY_TOKEN))
        auth.enqueue(TokenForUnityCallback(object : Callback<ServicePlanningAuthResponse> {
            override fun onResponse(call: Call<ServicePlanningAuthResponse>, response: Response<ServicePlanningAuthResponse>) {
                // TokenForUnityCallback has already stored the session before this runs, so it is
                // read back from storage here.
                val session = ServicePlanningSession.get()
                when {
                    !response.isSuccessful ->
                        callback.onResponse(this@ServicePlanningCallWrapper, Response.error(response.errorBody()!!, response.raw()))
                    session == null -> callback.onFailure(this@ServicePlanningCallWrapper, IOException(NO_SESSION))
                    else -> wrapped(session).enqueue(callback)
                }
            }

            override fun onFailure(call: Call<ServicePlanningAuthResponse>, t: Throwable) =
                callback.onFailure(this@ServicePlanningCallWrapper, t)
        }))
    }

    override fun isExecuted(): Boolean = executed

    override fun cancel() {
        canceled = true
        call?.cancel()
    }

    override fun isCanceled(): Boolean = canceled

    /**
     * A fresh wrapper with the same block: not executed, not canceled, and with no inner call.
     */
    override fun clone(): Call<T> = ServicePlanningCallWrapper(block)

    /**
     * Before the call runs, a throwaway inner call (or the exchange's call) is built only to
     * report its request; with neither a session nor a Unity token this throws.
     */
    override fun request(): Request =
        (call ?: ServicePlanningSession.get()?.let { block(it, it.user) } ?: MinistryOneService.servicePlanning.tokenForUnity())
            ?.request() ?: throw IllegalStateException(NO_UNITY_TOKEN)

    override fun timeout(): Timeout = call?.timeout() ?: Timeout.NONE

    private companion object {
        const val NO_UNITY_TOKEN = "No one is signed in: the user session holds no Unity token."
        const val NO_SESSION = "The service planning server gave no session."
    }
}
