/*
 * Drives the service-planning client against the stub server through the same enqueue-and-callback
 * path the screens use, with await turning each call into its Response. The tests cover the
 * exchange of the Unity token for a kept ServicePlanningSession, paged and filtered self
 * assignments, and assignment details with status changes. They also cover blocked dates, service
 * flow and files, and the error codes for unknown ids, forged tokens and a missing sign-in.
 */
package com.norrevex.genesisapp.api.serviceplanning

import android.os.Looper
import com.norrevex.genesisapp.servicePlanning.ServicePlanningListItem
import com.norrevex.genesisapp.servicePlanning.ServicePlanningListItem.Event.Status
import com.norrevex.genesisapp.servicePlanning.db.ServicePlanningSession
import com.norrevex.genesisapp.services.MinistryOneService
import com.norrevex.genesisapp.services.UserSession
import com.norrevex.stubs.StubServerRule
import com.norrevex.stubs.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** The service planning client against the stub server, through MinistryOneService.servicePlanning. */
@RunWith(RobolectricTestRunner::class)
class ServicePlanningServiceTest {
    /**
     * With its default arguments the rule leaves a signed-in user, whose Unity token the first
     * test's exchange uses.
     */
    @get:Rule
    val stub = StubServerRule()
    /**
     * A getter, so each use reads MinistryOneService.servicePlanning afresh rather than holding
     * one client.
     */
    private val service get() = MinistryOneService.servicePlanning
    /**
     * A range wide enough to take in every seeded assignment, whatever today's date is.
     */
    private val allYears = arrayOf("01/01/2000", "12/31/2100")

    /** Runs the call as the screens do (enqueue, answer on the main looper); a failure is an AssertionError. */
    private fun <T> Call<T>.await(): Response<T> {
        // Null until a callback runs; after that it holds either the response or the failure's
        // throwable.
        var result: Result<Response<T>>? = null
        enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                assertTrue(Looper.myLooper() == Looper.getMainLooper())
                result = Result.success(response)
            }

            override fun onFailure(call: Call<T>, t: Throwable) {
                result = Result.failure(t)
            }
        })
        // Idling the main looper is what delivers the callback, so the loop runs until one of the
        // two fires.
        idleUntil("the stub's answer") { result != null }
        // A failure rethrows its throwable here; HTTP error codes are not failures and come back
        // as responses.
        return result!!.getOrThrow()
    }

    /**
     * Fails with the response's text when the code is not successful, and requires a non-null
     * body.
     */
    private fun <T> Call<T>.body(): T = await().also { assertTrue(it.toString(), it.isSuccessful) }.body()!!

    @Test
    fun theUnityTokenIsExchangedForASessionBeforeTheWrappedCall() {
        // No session exists before the first call, so that call must trigger the exchange.
        assertNull(ServicePlanningSession.get())
        val assignments = service.selfAssignments(allYears[0], allYears[1]).body()

        val session = ServicePlanningSession.get()!!
        assertEquals(101L, session.user.id)
        assertEquals(listOf(9001L, 9011L, 9021L, 9031L, 9041L), assignments.map { it.assignmentID })
        // The session is kept: a blocking call runs with it, without another exchange.
        assertEquals(5, service.userAssignments(allYears[0], allYears[1]).execute().body()!!.size)
        assertEquals(session, ServicePlanningSession.get())
        service.logout()
        assertNull(ServicePlanningSession.get())
    }

    @Test
    fun pagedSelfAssignmentsFilterByStatusSortDescendingAndCountAll() {
        val statuses = listOf(Status.accepted, Status.tentative)
        // Four assignments match the two statuses and pages hold three, so page 1 holds three and
        // page 2 the one left; 9031 is the one outside both statuses.
        val first = service.selfAssignmentsPaged(allYears[0], allYears[1], 1, 3, statuses, descending = true).body()
        val second = service.selfAssignmentsPaged(allYears[0], allYears[1], 2, 3, statuses, descending = true).body()

        assertEquals(4L, first.totalRecords)
        // Descending order gives 9041, 9021 and 9011 on page 1 and 9001 alone on page 2.
        assertEquals(listOf(9041L, 9021L, 9011L), first.data.map { it.assignmentID })
        assertEquals(listOf(9001L), second.data.map { it.assignmentID })
        // Seed dates count from today: the coming month holds the events 5 and 19 days ahead.
        val slash = DateTimeFormatter.ofPattern("MM/dd/yyyy")
        val today = LocalDate.now()
        // Null statuses apply no status filter and descending = false sorts ascending, so 9021
        // comes before 9031.
        val coming = service.selfAssignmentsPaged(today.format(slash), today.plusDays(30).format(slash), 1, 10, null, false).body()
        assertEquals(listOf(9021L, 9031L), coming.data.map { it.assignmentID })
    }

    @Test
    fun assignmentDetailsAndAStatusUpdateSeenOnReRead() {
        val details = service.getServicePlanningAssignment("9021").body().data!!
        // fetchTimes = true fills the display time, "10:00 am" for this seed.
        val event = ServicePlanningListItem.Event.fromApi(details, fetchTimes = true)
        assertEquals(5003L, event.eventId)
        assertEquals(Status.tentative, event.status)
        assertEquals("10:00 am", event.time)
        assertFalse(event.isExpiredEvent())
        assertEquals(5, details.event!!.assignments!!.size)
        assertEquals(2, details.rehearsals!!.size)
        assertEquals(2, service.getRehearsalList("5003").body().data.size)
        assertEquals(5L, service.getEventAssignmentsList("5003").body().totalRecords)

        // The stub keeps the change, so the next read of 9021 reports accepted.
        service.setAssignmentStatus("9021", Status.accepted, "Happy to play").body()
        val reread = service.getServicePlanningAssignment("9021").body().data!!
        assertEquals(Status.accepted, ServicePlanningListItem.Event.fromApi(reread, false).status)
        // Another person's assignment is not the user's to answer.
        assertEquals(403, service.setAssignmentStatus("9022", Status.declined).await().code())
    }

    @Test
    fun blockedDatesAreAddedEditedDeletedAndListed() {
        val listed = service.getBlockedAvailabilityList().body().data!!
        // The expected order 703, 701, 702 is the server's listing order and serves below as the
        // baseline after deletion.
        assertEquals(listOf(703L, 701L, 702L), listed.map { it.id })

        // Sixty days ahead at exactly 09:00 with seconds and nanos zeroed; LocalDateTime prints
        // such a value without seconds, so ":00" appends them.
        val day = LocalDateTime.now().plusDays(60).withNano(0).withSecond(0).withMinute(0).withHour(9)
        val added = service.addBlockedAvailabilityList(
            AddMyAvailabilityRequest(name = "Camp", startsAt = "$day:00", endsAt = "${day.plusHours(3)}:00")
        ).body().data!!
        // Start and end lie three hours apart on one day, so the stored entry is a single-day
        // block.
        assertEquals(true, added.singleDay)

        // The edit is addressed by id and moves the end two days past the start.
        service.editBlockedAssignments(
            AddMyAvailabilityRequest(id = added.id, startsAt = "$day:00", endsAt = "${day.plusDays(2)}:00")
        ).body()
        // The edited entry is expected last in the listing, now flagged multi-day.
        val edited = service.getBlockedAvailabilityList().body().data!!.last()
        assertEquals(listOf(added.id, true), listOf(edited.id, edited.multiDay))

        assertEquals("Blocked date deleted", service.deleteBlockedAssignments(added.id.toString()).body().userMessage)
        assertEquals(listed.map { it.id }, service.getBlockedAvailabilityList().body().data!!.map { it.id })
        assertEquals(404, service.deleteBlockedAssignments(added.id.toString()).await().code())
    }

    @Test
    fun serviceFlowListDetailsAndFilesOfAnEvent() {
        val flow = service.getServiceFlowList("5003").body()
        // Exactly two flow items are dividers, and single requires exactly one item that marks
        // where the event starts.
        assertEquals(2, flow.count { it.activity?.is_divider == true })
        val opening = flow.single { it.eventStartsHere == true }

        val details = service.getServiceFlowDetails(opening.id.toString()).body().data!!
        assertEquals(listOf("G", "A"), listOf(details.songKey, details.endingKey))
        assertEquals(listOf("V1", "C"), details.song_map!!.map { it.short_name })
        assertEquals("audio", details.song!!.files!!.first().fileType)
        assertEquals(102L, details.ledBy!!.id)
        // Each association's label falls back from its own user to the event assignment's user to
        // the role name, giving two people and then the role "Drums".
        assertEquals(listOf("Jordan Avery", "Priya Shah", "Drums"), details.associations!!.map {
            it.user?.name ?: it.eventAssignment?.user?.name ?: it.role?.roleName
        })

        val files = service.getServiceFlowFileList("5003").body().data
        assertEquals(listOf("order-of-service.pdf", "announcements.mp4"), files.eventFiles.map { it.fileName })
        assertEquals(listOf("Morning Light", "Steady Ground"), files.songFiles.map { it.songName })
    }

    @Test
    fun unknownIdsAndBadTokensTakeTheErrorPath() {
        // Ids the stub does not know answer 404 rather than failing the call.
        assertEquals(404, service.getServicePlanningAssignment("1").await().code())
        assertEquals(404, service.getServiceFlowFileList("1").await().code())

        // A session token the server never issued.
        ServicePlanningSession("forged", ServicePlanningAuthResponse.User(101)).save()
        // The session saved just before skips the exchange, so the forged token reaches the server
        // and is refused with 401.
        assertEquals(401, service.getBlockedAvailabilityList().await().code())

        // An unknown Unity token: the exchange's refusal is the answer, and no session is kept.
        service.logout()
        UserSession("someone-else").save()
        // Logout removed the forged session, so this call starts a new exchange with the unknown
        // token.
        assertEquals(401, service.getBlockedAvailabilityList().await().code())
        assertNull(ServicePlanningSession.get())

        // Nobody signed in: nothing to exchange.
        UserSession(null).save()
        // Here await throws instead of returning a response, and runCatching turns that into a
        // non-null exception.
        assertNotNull(runCatching { service.getBlockedAvailabilityList().await() }.exceptionOrNull())
    }
}
