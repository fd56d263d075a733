package com.norrevex.fmskit.network

/**
 * The state of a server call as a screen shows it: under way, answered with [Success.data], or failed with a
 * message for the user.
 */
sealed class CallState<out T> {
    object Loading : CallState<Nothing>()

    data class Success<out T>(val data: T) : CallState<T>()

    data class Error(val error: String) : CallState<Nothing>()
}
