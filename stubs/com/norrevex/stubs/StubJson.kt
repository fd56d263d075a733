// Pieces that the stub servers of stubs/ share (see ServicePlanningStubServer and ChurchCrmStub): the seed files,
// their numbers, and JSON answers with a server's error codes.
package com.norrevex.stubs

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import java.io.File

/** An answer with an HTTP error [code]; its message goes out as `userMessage`. */
internal class HttpError(val code: Int, message: String) : Exception(message)

internal val json = Moshi.Builder().build().adapter(Any::class.java)

/** The seed file stubs/[name], found from the working directory upwards (tests run in target/), read as JSON. */
internal fun readSeed(name: String): Map<*, *> {
    val file = generateSequence(File("").absoluteFile) { it.parentFile }
        .map { File(it, "stubs/$name") }.first { it.exists() }
    return whole(json.fromJson(file.readText())) as Map<*, *>
}

/** JSON numbers load as doubles: whole ones become longs, as a server writes them. */
internal fun whole(value: Any?): Any? = when (value) {
    is Double -> if (value % 1 == 0.0) value.toLong() else value
    is Map<*, *> -> value.mapValues { whole(it.value) }
    is List<*> -> value.map { whole(it) }
    else -> value
}

/** Answers [exchange] with what [route] returns as JSON, or with the code and message of its [HttpError]. */
internal fun respond(exchange: HttpExchange, route: (HttpExchange) -> Any?) {
    val (code, body) = try {
        200 to route(exchange)
    } catch (e: HttpError) {
        e.code to mapOf("userMessage" to e.message)
    }
    val bytes = json.toJson(body).toByteArray()
    exchange.responseHeaders.add("Content-Type", "application/json")
    exchange.sendResponseHeaders(code, bytes.size.toLong())
    exchange.responseBody.write(bytes)
}
