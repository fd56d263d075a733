// Stand-in for the church CRM server, which can't be had: a small working replacement for tests and local runs,
// served under /crm/ by the same server as the service planning stub (ServicePlanningStubServer registers it). From
// the seed file stubs/churchCrmSeed.json it exchanges a person's Unity token for a session id, and, for that session
// only, answers the signed-in person, the check-in metadata (the person's permissions, the church's display terms)
// and the groups, filtered by the ids asked for, with their member counts.
package com.norrevex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class ChurchCrmStub : HttpHandler {
    private val seed = readSeed("churchCrmSeed.json")
    private val people = (seed["people"] as List<*>).map { it as Map<*, *> }
    private val groups = (seed["groups"] as List<*>).map { it as Map<*, *> }
    private val sessions = ConcurrentHashMap<String, Map<*, *>>()

    override fun handle(exchange: HttpExchange) {
        try {
            respond(exchange, ::route)
        } finally {
            exchange.close()
        }
    }

    private fun route(exchange: HttpExchange): Any? {
        val path = exchange.requestURI.path.removePrefix(BASE_PATH).trimEnd('/')
        val method = exchange.requestMethod
        if (method == "POST" && path == "auth/unity") {
            val body = exchange.requestBody.readBytes().decodeToString().takeIf { it.isNotBlank() }?.let { json.fromJson(it) as Map<*, *> }
            val person = people.find { it["unityToken"] != null && it["unityToken"] == body?.get("unityToken") }
                ?: throw HttpError(401, "Unknown Unity token")
            val sessionId = UUID.randomUUID().toString()
            sessions[sessionId] = person
            return mapOf("sessionId" to sessionId)
        }
        val person = sessions[exchange.requestHeaders.getFirst(SESSION_HEADER)] ?: throw HttpError(401, "Not signed in")
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.contains('=') }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        return when {
            method == "GET" && path == "people/me" ->
                mapOf("data" to person.filterKeys { it in listOf("uid", "fname", "lname", "preferredName") })
            method == "GET" && path == "checkin/metadata" ->
                mapOf("permissions" to person["permissions"], "displayTerms" to seed["displayTerms"])
            method == "GET" && path == "groups" -> {
                val ids = query["ids"]?.split(',')?.filter { it.isNotBlank() }?.map {
                    it.toLongOrNull() ?: throw HttpError(400, "Bad group id $it")
                }
                val found = groups.filter { ids == null || it["groupId"] in ids }
                mapOf("data" to found.map {
                    mapOf("groupId" to it["groupId"], "name" to it["name"], "peopleCount" to (it["members"] as List<*>).size)
                })
            }
            else -> throw HttpError(404, "Not found")
        }
    }

    companion object {
        const val BASE_PATH = "/crm/"
        const val SESSION_HEADER = "X-Session-Id"
    }
}
