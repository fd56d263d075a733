// Stand-in for the service planning server, which can't be had: a small working replacement for tests and local
// runs. It serves the endpoints of api.ServicePlanningApi under /serviceplanning/ from the seed file
// stubs/servicePlanningSeed.json (dates counted from today), checks the API key and the bearer tokens it issued,
// exchanges the known Unity token for a session, filters, sorts and pages, and keeps status changes and blocked
// dates in memory. Start: ServicePlanningStubServer.main (port: argument or -Dstub.port, default 8089), or start(0) from a test.
package com.norrevex.stubs

import com.norrevex.fmskit.services.Environment
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class ServicePlanningStubServer(
    port: Int = DEFAULT_PORT,
    private val apiKey: String = Environment.current().servicePlanningApiKey,
    private val unityToken: String = Environment.current().unityToken
) {
    private class Assignment(val id: Long, val event: Event, val person: Long, val team: String, val role: String, var status: Int)
    private class Event(val id: Long, val title: String, val location: String, val start: LocalDateTime, val seed: Map<*, *>) {
        val assignments = mutableListOf<Assignment>()
    }
    private class Blocked(val id: Long, var name: String?, var startsAt: LocalDateTime, var endsAt: LocalDateTime, var allDay: Boolean)

    private val seed = readSeed("servicePlanningSeed.json")
    private val today = LocalDate.now()
    private val user = seed["user"] as Map<*, *>
    private val userId = user.long("id")
    private val people = (seed["people"] as List<*>).map { it as Map<*, *> }.associateBy { it.long("id") }
    private val songs = (seed["songs"] as List<*>).map { it as Map<*, *> }.associateBy { it.long("songID") }
    private val events = (seed["events"] as List<*>).map { it as Map<*, *> }.map { e ->
        Event(e.long("eventId"), e["title"] as String, e["location"] as String, at(e.long("day"), e["time"]), e).also { event ->
            (e["assignments"] as List<*>).map { it as Map<*, *> }.forEach {
                event.assignments += Assignment(it.long("id"), event, it.long("person"), it["team"] as String, it["role"] as String, it.long("status").toInt())
            }
        }
    }
    private val assignments get() = events.flatMap { it.assignments }
    private val blocked = (seed["blockedDates"] as List<*>).map { it as Map<*, *> }.map {
        val allDay = it["allDay"] == true
        Blocked(it.long("id"), it["name"] as String?, at(it.long("day"), if (allDay) null else it["time"]),
            at(it.long("day") + it.long("days"), if (allDay) "23:59:59" else it["endTime"]), allDay)
    }.toMutableList()
    private val nextBlockedId = AtomicLong(blocked.maxOf { it.id } + 1)
    private val sessions = ConcurrentHashMap<String, Long>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext(BASE_PATH) { exchange -> try { respond(exchange, ::route) } finally { exchange.close() } }
        createContext(ChurchCrmStub.BASE_PATH, ChurchCrmStub())
    }

    /** The base URL of the service planning API, as environment.properties' servicePlanningBaseUrl gives it. */
    val url: String get() = "http://127.0.0.1:${server.address.port}$BASE_PATH"

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun route(exchange: HttpExchange): Any? {
        if (exchange.requestHeaders.getFirst("x-api-key") != apiKey) throw HttpError(401, "Invalid API key")
        val path = exchange.requestURI.path.removePrefix(BASE_PATH).trimEnd('/').split('/')
        val method = exchange.requestMethod
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.contains('=') }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val body = exchange.requestBody.readBytes().decodeToString().takeIf { it.isNotBlank() }?.let { json.fromJson(it) as Map<*, *> }
        if (method == "POST" && path == listOf("auth", "unity")) {
            if (body?.get("unityToken") != unityToken) throw HttpError(401, "Unknown Unity token")
            val token = UUID.randomUUID().toString()
            sessions[token] = userId
            return mapOf("token" to token, "user" to user)
        }
        val signedIn = sessions[exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]
            ?: throw HttpError(401, "Not signed in")
        fun ownUser(id: String) = if (id.toLongOrNull() == signedIn) signedIn else throw HttpError(403, "Another user's data")
        fun range(list: List<Assignment>): List<Assignment> {
            val from = day(query["startDate"]).atStartOfDay()
            val to = day(query["endDate"]).plusDays(1).atStartOfDay()
            return list.filter { !it.event.start.isBefore(from) && it.event.start.isBefore(to) }.sortedBy { it.event.start }
        }
        val detailed = query["includeDetails"] != "false"
        return when {
            method == "GET" && path == listOf("assignments") -> range(assignments).map { details(it, detailed) }
            method == "GET" && path.size == 3 && path[0] == "users" && path[2] == "assignments" ->
                range(assignments.filter { it.person == ownUser(path[1]) }).map { details(it, detailed) }
            method == "GET" && path.size == 4 && path[0] == "users" && path[2] == "assignments" && path[3] == "paged" -> {
                val statuses = query["statuses"]?.split(',')?.map { STATUSES[it] ?: throw HttpError(400, "Unknown status $it") }
                val sort = query["sort"] ?: "worshipDate ASC"
                if (sort.substringBefore(' ') != "worshipDate") throw HttpError(400, "Cannot sort by $sort")
                val found = range(assignments.filter { it.person == ownUser(path[1]) && (statuses == null || it.status in statuses) })
                    .let { if (sort.endsWith(" DESC")) it.reversed() else it }
                val page = query["page"]?.toInt() ?: 1
                val perPage = query["perPage"]?.toInt() ?: 20
                paged(found.drop((page - 1) * perPage).take(perPage).map { details(it, detailed) }, found.size)
            }
            method == "GET" && path.size == 2 && path[0] == "assignments" -> paged(details(assignment(path[1]), true), 1)
            method == "PUT" && path.size == 3 && path[0] == "assignments" && path[2] == "status" -> {
                val assignment = assignment(path[1])
                if (assignment.person != signedIn) throw HttpError(403, "Only the assignee may answer")
                assignment.status = STATUSES[body?.get("status")]?.takeIf { it != -1 } ?: throw HttpError(400, "Unknown status")
                listOf(details(assignment, false))
            }
            method == "GET" && path.size == 3 && path[0] == "events" -> {
                val event = events.find { it.id.toString() == path[1] } ?: throw HttpError(404, "No such event")
                when (path[2]) {
                    "assignments" -> paged(event.assignments.map { details(it, detailed) }, event.assignments.size)
                    "rehearsals" -> rehearsals(event).let { paged(it, it.size) }
                    "flows" -> flows(event)
                    "files" -> paged(files(event), 1)
                    else -> throw HttpError(404, "Not found")
                }
            }
            method == "GET" && path.size == 2 && path[0] == "flows" ->
                paged(events.flatMap { flows(it) }.find { it["id"].toString() == path[1] } ?: throw HttpError(404, "No such flow item"), 1)
            method == "GET" && path.size == 3 && path[0] == "users" && path[2] == "blocked-dates" ->
                ownUser(path[1]).let { blocked.sortedBy { it.startsAt }.map { blockedJson(it) }.let { paged(it, it.size) } }
            method == "POST" && path == listOf("blocked-dates") -> {
                val entry = Blocked(nextBlockedId.getAndIncrement(), null, LocalDateTime.MIN, LocalDateTime.MIN, false)
                update(entry, body)
                blocked += entry
                mapOf("data" to blockedJson(entry), "userMessage" to "Blocked date added")
            }
            path.size == 2 && path[0] == "blocked-dates" && (method == "PUT" || method == "DELETE") -> {
                val entry = blocked.find { it.id.toString() == path[1] } ?: throw HttpError(404, "No such blocked date")
                if (method == "PUT") update(entry, body) else blocked -= entry
                mapOf("data" to blockedJson(entry), "userMessage" to if (method == "PUT") "Blocked date changed" else "Blocked date deleted")
            }
            else -> throw HttpError(404, "Not found")
        }
    }

    private fun assignment(id: String) = assignments.find { it.id.toString() == id } ?: throw HttpError(404, "No such assignment")

    private fun paged(data: Any?, totalRecords: Int) = mapOf("data" to data, "totalRecords" to totalRecords)

    private fun person(id: Long) = people.getValue(id).let { mapOf("id" to id, "name" to it["name"], "photo" to it["photo"]) }

    private fun details(assignment: Assignment, detailed: Boolean): Map<String, Any?> {
        val event = assignment.event
        fun row(a: Assignment) = mapOf(
            "assigneeID" to a.person, "assigneeName" to people.getValue(a.person)["name"], "status" to a.status,
            "roleID" to (seed["roles"] as Map<*, *>)[a.role], "roleName" to a.role,
            "teamID" to (seed["teams"] as Map<*, *>)[a.team], "teamName" to a.team, "user" to person(a.person)
        )
        val eventJson = mapOf("eventId" to event.id, "title" to event.title, "location" to event.location, "worshipDate" to FORMAT.format(event.start))
        return row(assignment) + mapOf(
            "assignmentID" to assignment.id,
            "role" to mapOf("roleID" to row(assignment)["roleID"], "roleName" to assignment.role),
            "team" to mapOf("teamID" to row(assignment)["teamID"], "teamName" to assignment.team),
            "event" to if (detailed) eventJson + mapOf("assignments" to event.assignments.map { row(it) }, "serviceFlows" to flows(event)) else eventJson
        ) + if (detailed) mapOf("files" to files(event), "rehearsals" to rehearsals(event)) else emptyMap()
    }

    private fun rehearsals(event: Event) = (event.seed["rehearsals"] as List<*>).mapIndexed { i, r ->
        r as Map<*, *>
        val start = at(event.seed.long("day") + r.long("day"), r["time"])
        mapOf("id" to event.id * 10 + i + 1, "location" to r["location"], "notes" to r["notes"],
            "startDateTime" to FORMAT.format(start), "endTime" to FORMAT.format(start.plusMinutes(r.long("minutes"))))
    }

    private fun songJson(id: Any?) = songs[(id as Number?)?.toLong()]?.let { song ->
        song + ("files" to (song["files"] as List<*>).map { (it as Map<*, *>) + mapOf("startKey" to song["startKey"], "endingKey" to song["endingKey"]) })
    }

    /** Flow items of an event; each serves both as the event's serviceFlows entry and as a ServiceFlowItem. */
    private fun flows(event: Event): List<Map<String, Any?>> = ((seed["flows"] as Map<*, *>)[event.seed["flow"]] as List<*>).mapIndexed { i, f ->
        f as Map<*, *>
        val song = songJson(f["song"])
        mapOf(
            "id" to event.id * 100 + i + 1, "eventflowID" to event.id * 100 + i + 1, "eventID" to event.id,
            "startTimeFormatted" to FORMAT.format(event.start.plusMinutes(f.long("minutes"))),
            "eventStartsHere" to (f["eventStartsHere"] == true), "activity" to f["activity"], "activityNote" to f["activityNote"],
            "song" to song, "song_map" to song?.get("song_map"),
            "songKey" to (f["songKey"] ?: song?.get("startKey")), "endingKey" to (f["endingKey"] ?: song?.get("endingKey")),
            "responsible" to f["responsible"], "ledBy" to (f["ledBy"] as Number?)?.let { person(it.toLong()).let { p -> p + ("image" to p["photo"]) } },
            "associations" to (f["associations"] as List<*>?)?.map { a ->
                a as Map<*, *>
                val assignee = event.assignments.find { it.person == (a["assignee"] as Number?)?.toLong() }
                mapOf(
                    "note" to a["note"], "user" to (a["person"] as Number?)?.let { person(it.toLong()) },
                    "eventAssignment" to assignee?.let { mapOf("id" to it.id, "user" to person(it.person)) },
                    "role" to (a["role"] as String?)?.let { mapOf("roleID" to (seed["roles"] as Map<*, *>)[it], "roleName" to it) }
                )
            }
        )
    }

    private fun files(event: Event): Map<String, Any?> {
        val songFiles = flows(event).mapNotNull { it["song"] as Map<*, *>? }.distinctBy { it["songID"] }.map { song ->
            mapOf("songID" to song["songID"], "songName" to song["songName"], "songAuthor" to song["songAuthor"],
                "startKey" to song["startKey"], "endingKey" to song["endingKey"], "files" to song["files"])
        }
        return mapOf("eventFiles" to event.seed["files"], "songFiles" to songFiles)
    }

    private fun update(entry: Blocked, body: Map<*, *>?) {
        val startsAt = LocalDateTime.parse(body?.get("startsAt") as String? ?: throw HttpError(400, "startsAt is missing"))
        val endsAt = LocalDateTime.parse(body?.get("endsAt") as String? ?: throw HttpError(400, "endsAt is missing"))
        if (endsAt.isBefore(startsAt)) throw HttpError(400, "The end is before the start")
        entry.name = body?.get("name") as String? ?: entry.name
        entry.startsAt = startsAt
        entry.endsAt = endsAt
        entry.allDay = body?.get("allDay") == true
    }

    private fun blockedJson(b: Blocked) = mapOf(
        "id" to b.id, "userID" to userId, "churchID" to seed["churchID"], "name" to b.name, "allDay" to b.allDay,
        "singleDay" to (b.startsAt.toLocalDate() == b.endsAt.toLocalDate()), "multiDay" to (b.startsAt.toLocalDate() != b.endsAt.toLocalDate()),
        "unavailableForService" to true, "startsAt" to FORMAT.format(b.startsAt), "endsAt" to FORMAT.format(b.endsAt),
        "startsAtFormatted" to SHOWN.format(b.startsAt), "endsAtFormatted" to SHOWN.format(b.endsAt)
    )

    private fun at(day: Long, time: Any?) = today.plusDays(day).atTime(LocalTime.parse((time as String?) ?: "00:00"))

    private fun day(text: String?): LocalDate = try {
        if (text == null) throw HttpError(400, "startDate and endDate are required")
        if ('/' in text) LocalDate.parse(text, SLASH) else LocalDate.parse(text)
    } catch (e: java.time.format.DateTimeParseException) {
        throw HttpError(400, "Bad date $text")
    }

    private fun Map<*, *>.long(key: String) = (this[key] as Number).toLong()

    companion object {
        const val DEFAULT_PORT = 8089
        const val BASE_PATH = "/serviceplanning/"
        val STATUSES = mapOf("accepted" to 1, "tentative" to 2, "declined" to 3, "none" to -1)
        private val FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
        private val SLASH = DateTimeFormatter.ofPattern("MM/dd/yyyy")
        private val SHOWN = DateTimeFormatter.ofPattern("MMM d, yyyy h:mm a", java.util.Locale.US)

        /** Starts a server on [port] (0: any free port); its [url] tells where. */
        fun start(port: Int = 0) = ServicePlanningStubServer(port).start()

        @JvmStatic
        fun main(args: Array<String>) {
            val server = start(args.firstOrNull()?.toInt() ?: System.getProperty("stub.port")?.toInt() ?: DEFAULT_PORT)
            println("Service planning stub server at ${server.url}")
        }
    }
}
