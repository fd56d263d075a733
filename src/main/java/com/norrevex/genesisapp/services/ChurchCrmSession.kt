package com.norrevex.genesisapp.services

import android.os.Handler
import android.os.Looper
import com.norrevex.fmskit.services.Environment
import com.norrevex.genesisapp.api.ChurchCrmApi
import com.norrevex.genesisapp.api.ChurchCrmAuthForUnityRequest
import com.norrevex.genesisapp.helpers.Logging
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import mb.android.kits.sccrm.network.moshi.CoerceLongArrayAdapter
import mb.android.kits.sccrm.network.moshi.CoercePermissionsAdapter
import mb.android.kits.sccrm.session.SessionUser
import mb.android.kits.sccrm.session.entities.SessionMetadata
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/** The church CRM client on the current environment's server, and the CRM session the app starts with. */
object ChurchCrmSession {
    private var client: Pair<String, ChurchCrmApi>? = null

    /** One client per server: built again only when the environment names another one. */
    val api: ChurchCrmApi
        @Synchronized get() {
            val baseUrl = Environment.current().crmBaseUrl
            client?.let { (url, api) -> if (url == baseUrl) return api }
            val moshi = Moshi.Builder()
                .add(CoerceLongArrayAdapter())
                .add(CoercePermissionsAdapter())
                .add(KotlinJsonAdapterFactory())
                .build()
            return Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(MoshiConverterFactory.create(moshi))
                .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
                .build().create(ChurchCrmApi::class.java)
                .also { client = baseUrl to it }
        }

    /**
     * Called where the app starts: signs in through the sign-in stand-in, exchanges its Unity token for a CRM
     * session id, gives [SessionUser] that id and the signed-in person, and loads the check-in metadata into
     * [SessionMetadata]. [onDone] gets whether all of it succeeded, on the main thread.
     */
    fun start(onDone: (Boolean) -> Unit = {}) {
        UnitySignInStandIn.signIn()
        val unityToken = UserSession.load().unityToken ?: return onDone(false)
        api.authUnity(ChurchCrmAuthForUnityRequest(unityToken)).enqueue(callback(onDone) { auth ->
            SessionUser.setSessionId(auth.sessionId)
            api.me(auth.sessionId).enqueue(callback(onDone) { person ->
                SessionUser.set(person)
                api.metadata(auth.sessionId).enqueue(callback(onDone) { metadata ->
                    SessionMetadata.set(metadata)
                    onDone(true)
                })
            })
        })
    }

    private fun <T> callback(onDone: (Boolean) -> Unit, onSuccess: (T) -> Unit) = object : Callback<T> {
        override fun onResponse(call: Call<T>, response: Response<T>) {
            val body = response.body()
            if (response.isSuccessful && body != null) onSuccess(body) else onDone(false)
        }

        override fun onFailure(call: Call<T>, t: Throwable) {
            Logging.logException(t)
            onDone(false)
        }
    }
}
