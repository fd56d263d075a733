package com.norrevex.fmskit.services

import java.util.Properties

/**
 * The servers the app talks to and their keys, read from the settings file `environment.properties` shipped with
 * the app. A system property `environment.<name>` overrides a setting, and [setCurrent] replaces them all (tests).
 */
data class Environment(
    val servicePlanningBaseUrl: String,
    val servicePlanningApiKey: String,
    val crmBaseUrl: String,
    val fmsToken: String,
    /** The token that the sign-in stand-in stores as the signed-in user's Unity token. */
    val unityToken: String
) {
    companion object {
        private const val SETTINGS_FILE = "/environment.properties"

        @Volatile
        private var current: Environment? = null

        @JvmStatic
        fun current(): Environment = current ?: load().also { current = it }

        fun setCurrent(environment: Environment?) {
            current = environment
        }

        private fun load(): Environment {
            val settings = Properties()
            Environment::class.java.getResourceAsStream(SETTINGS_FILE)?.use { settings.load(it) }
            fun setting(name: String): String =
                System.getProperty("environment.$name") ?: settings.getProperty(name)
                ?: throw IllegalStateException("$name is missing from $SETTINGS_FILE")
            return Environment(
                servicePlanningBaseUrl = setting("servicePlanningBaseUrl"),
                servicePlanningApiKey = setting("servicePlanningApiKey"),
                crmBaseUrl = setting("crmBaseUrl"),
                fmsToken = setting("fmsToken"),
                unityToken = setting("unityToken")
            )
        }
    }
}
