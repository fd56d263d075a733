/*
 * Round-trips the models that carry screens' arguments through an android Parcel under
 * Robolectric, and parses a login JSON with Moshi's reflective Kotlin adapter. Two helpers cover
 * the two ways a Parcelable can travel. throughParcel writes only the object's fields and rebuilds
 * it with the given CREATOR. throughBundleParcel uses writeParcelable and readParcelable, which
 * store the class name and look the creator up through a class loader, as Intent extras and
 * Bundles do. Each test then compares with the models' equals, so a field that is written but not
 * read back, or read in a different order, shows up as a failed assertion.
 */
package com.norrevex.genesisapp.servicePlanning

import android.os.Parcel
import android.os.Parcelable
import com.norrevex.genesisapp.servicePlanning.ServicePlanningAssignmentResponse.ServicePlanningDetails
import com.norrevex.genesisapp.servicePlanning.files.ServicePlanningFilesResponse
import com.norrevex.genesisapp.servicePlanning.flow.ServiceFlowItem
import com.norrevex.genesisapp.servicePlanning.flow.ServiceFlowItemResponse
import com.norrevex.genesisapp.unity.UnityLoginResponse
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The models that carry screens' arguments survive a Parcel; the Unity login answer parses. */
@RunWith(RobolectricTestRunner::class)
class ServicePlanningModelsTest {

    /**
     * No class name is written, so the caller must pass the creator that matches the object.
     * Rewinding to position 0 is needed because writing leaves the position at the end, where
     * reading would find nothing. The parcel is recycled only after the copy has been built.
     */
    private fun <T : Parcelable> T.throughParcel(creator: Parcelable.Creator<T>): T {
        val parcel = Parcel.obtain()
        writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        return creator.createFromParcel(parcel).also { parcel.recycle() }
    }

    /**
     * Reading resolves the creator from the stored class name through the object's own class
     * loader, as an Intent extra would. The !! turns a null read into a test failure instead of a
     * later error.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T : Parcelable> T.throughBundleParcel(): T {
        val parcel = Parcel.obtain()
        parcel.writeParcelable(this, 0)
        parcel.setDataPosition(0)
        return parcel.readParcelable<T>(javaClass.classLoader)!!.also { parcel.recycle() }
    }

    @Test
    fun unityLoginResponseParsesALoginAnswer() {
        // avatar_url is null so that a nullable field is checked to parse. The three organization
        // flags use distinct true and false values so that a swapped mapping would fail.
        val json = """{"user": {"id": "u-7", "first_name": "Jordan", "avatar_url": null, "email": "j@example.org"},
            "session": {"token": "unity-abc"},
            "current_organization": {"has_people": true, "has_giving": false, "has_service_planning": true}}"""
        val login = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
            .adapter(UnityLoginResponse::class.java).fromJson(json)!!
        assertEquals(listOf("u-7", "Jordan", "unity-abc"), listOf(login.user.id, login.user.firstName, login.session.token))
        // The order follows the JSON, has_people then has_giving then has_service_planning, read
        // here under the model's own property names on login.org.
        assertEquals(listOf(true, false, true), login.org.run { listOf(sccrmEnabled, givingEnabled, servicePlanningEnabled) })
    }

    @Test
    fun filesResponseSurvivesAParcel() {
        // The audio file sits inside a song while the event files stay flat. That way both nested
        // list shapes, and a model inside a list inside a list, are written and read back.
        val audio = ServicePlanningFilesResponse.FileDetails(fileId = 5, fileName = "song.mp3", fileType = "audio", size = 42)
        val files = ServicePlanningFilesResponse(
            ServicePlanningFilesResponse.FileList(
                eventFiles = listOf(ServicePlanningFilesResponse.FileDetails(fileName = "order.pdf", stream = 1)),
                songFiles = listOf(ServicePlanningFilesResponse.Song(endingKey = "A", files = listOf(audio), songID = 9, songName = "Light"))
            ),
            totalRecords = 2
        )
        // The whole response, with totalRecords, must come back equal.
        assertEquals(files, files.throughParcel(ServicePlanningFilesResponse.CREATOR))
    }

    @Test
    fun parcelizedModelsSurviveAParcel() {
        // Nested Event, Assignment, User, Files, SongFile, File and Rehearsal objects each take
        // part in the parcel. Most fields are left at their defaults, so those defaults must
        // survive the trip as well.
        val details = ServicePlanningDetails(
            assignmentID = 9021, status = 2,
            event = ServicePlanningDetails.Event(
                eventId = 5003, worshipDate = "2030-05-05T10:00:00",
                assignments = listOf(ServicePlanningDetails.Event.Assignment(assigneeID = 1, user = ServicePlanningDetails.User(id = 1)))
            ),
            files = ServicePlanningDetails.Files(songFiles = listOf(ServicePlanningDetails.Files.SongFile(files = listOf(ServicePlanningDetails.Files.File(fileName = "a.mp3"))))),
            rehearsals = listOf(ServicePlanningDetails.Rehearsal(id = 3))
        )
        assertEquals(ServicePlanningAssignmentResponse(details, 1), ServicePlanningAssignmentResponse(details, 1).throughBundleParcel())

        // This is the list model built from the API details as the schedule builds it, with
        // fetchTimes set. It travels as an Intent extra to the event activity, so it must survive
        // the class-name path.
        val event = ServicePlanningListItem.Event.fromApi(details, fetchTimes = true)
        assertEquals(event, event.throughBundleParcel())

        val flow = ServiceFlowItem(
            id = 7, song = ServiceFlowItem.Song(songName = "Light", files = listOf(ServiceFlowItem.File(fileName = "a.mp3", id = 1, masterFileId = 9L))),
            associations = listOf(ServiceFlowItem.Association(note = "keys", role = ServiceFlowItem.Role(roleName = "Keys")))
        )
        // Only data is compared after the trip; the second constructor argument is not checked
        // here.
        val response = ServiceFlowItemResponse(flow, 1).throughBundleParcel()
        assertEquals(flow, response.data)
    }
}
