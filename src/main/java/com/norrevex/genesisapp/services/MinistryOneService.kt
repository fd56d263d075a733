package com.norrevex.genesisapp.services

import android.os.Handler
import android.os.Looper
import com.norrevex.fmskit.services.Environment
import com.norrevex.genesisapp.api.ServicePlanningApi
import com.norrevex.genesisapp.api.serviceplanning.ServicePlanningService
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/** The app's server clients, on the current environment's servers; answers reach the main thread. */
object MinistryOneService {
    private var servicePlanningClient: Pair<String, ServicePlanningService>? = null

    /** One service planning client per server: built again only when the environment names another one. */
    val servicePlanning: ServicePlanningService
        @Synchronized get() {
            val baseUrl = Environment.current().servicePlanningBaseUrl
            servicePlanningClient?.let { (url, service) -> if (url == baseUrl) return service }
            return ServicePlanningService(retrofit(baseUrl).create(ServicePlanningApi::class.java))
                .also { servicePlanningClient = baseUrl to it }
        }

    private fun retrofit(baseUrl: String): Retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(MoshiConverterFactory.create(Moshi.Builder().add(KotlinJsonAdapterFactory()).build()))
        .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
        .build()
}
