/*
 * Models a nested, read-only response for one service planning assignment. A wrapper holds a
 * single details record and a record count. The details carry the assignee, the event with its
 * other assignments and flow items, event and song files, rehearsals, role, team and user. Every
 * property is nullable with a null default, so an instance can be built from any subset of values,
 * and readers must null-check at each level. The @Parcelize plugin generates the Parcelable code
 * for every class, so the whole tree can travel in an Android Bundle or Intent.
 */
package com.norrevex.genesisapp.servicePlanning

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class ServicePlanningAssignmentResponse(
    val data: ServicePlanningDetails? = null,
    val totalRecords: Long? = null

): Parcelable {
    /**
     * The user here and the user inside Event.Assignment resolve to the same nested User class, so
     * both share one shape.
     */
    @Parcelize
    data class ServicePlanningDetails(
        val _links: Links? = null,
        val assigneeID: Long? = null,
        val assigneeName: String? = null,
        val assignmentID: Long? = null,
        val event: Event? = null,
        val files: Files? = null,
        val rehearsals: List<Rehearsal>? = null,
        val role: Role? = null,
        val status: Int? = null,
        val team: Team? = null,
        val user: User? = null
    ): Parcelable {
        @Parcelize
        data class Links(
            val next: Long? = null,
            val previous: Long? = null,
            val self: Long? = null
        ): Parcelable

        @Parcelize
        data class Event(
            val assignments: List<Assignment>? = null,
            val eventId: Long? = null,
            val location: String? = null,
            val serviceFlows: List<ServiceFlow>? = null,
            val title: String? = null,
            val worshipDate: String? = null
        ): Parcelable {
            @Parcelize
            data class Assignment(
                val assigneeID: Long? = null,
                val assigneeName: String? = null,
                val roleID: Long? = null,
                val roleName: String? = null,
                val status: Long? = null,
                val teamID: Long? = null,
                val teamName: String? = null,
                val user: User? = null
            ): Parcelable

            /**
             * One entry of the event's serviceFlows list; an entry may carry an activity, a song,
             * both or neither, since both are nullable.
             */
            @Parcelize
            data class ServiceFlow(
                val activity: Activity? = null,
                val eventStartsHere: Boolean? = null,
                val eventflowID: Long? = null,
                val song: Song? = null,
                val startTimeFormatted: String? = null
            ): Parcelable {
                @Parcelize
                data class Activity(
                    val activityName: String? = null,
                    val divider_color: String? = null,
                    val id: Long? = null,
                    val is_divider: Boolean? = null
                ): Parcelable

                @Parcelize
                data class Song(
                    val endingKey: String? = null,
                    val songID: Long? = null,
                    val songName: String? = null,
                    val startKey: String? = null
                ): Parcelable
            }
        }

        /**
         * Event files and song files are held apart, each list null when absent rather than empty.
         */
        @Parcelize
        data class Files(
            val eventFiles: List<File>? = null,
            val songFiles: List<SongFile>? = null
        ): Parcelable {
            /**
             * Shared by Files.eventFiles and SongFile.files, so adding or changing a field here
             * affects both lists.
             */
            @Parcelize
            data class File(
                val fileType: String? = null,
                val stream: Int? = null,
                val fileUrl: String? = null,
                val fileName: String? = null,
                val fileExtension: String? = null,
                val size: Long? = null,
                val serviceID: Long? = null,
                val fileId: Long? = null,
                val description: String? = null,
                val masterFileID: String? = null,
                val uploadDateTime: String? = null,
                val endingKey: String? = null,
                val id: Long? = null,
                val startKey: String? = null
            ): Parcelable

            /**
             * Groups a song's files with its id, name and keys; the inner files reuse the same
             * File type as the event files.
             */
            @Parcelize
            data class SongFile(
                val endingKey: String? = null,
                val files: List<File>? = null,
                val songID: Long? = null,
                val songName: String? = null,
                val songAuthor: String? = null,
                val startKey: String? = null
            ): Parcelable
        }

        /**
         * Times are kept as raw strings and are not parsed here, so formatting and time-zone
         * handling fall to whoever reads them.
         */
        @Parcelize
        data class Rehearsal(
            val endTime: String? = null,
            val id: Long? = null,
            val location: String? = null,
            val notes: String? = null,
            val startDateTime: String? = null
        ): Parcelable

        @Parcelize
        data class Role(
            val roleID: Long? = null,
            val roleName: String? = null
        ): Parcelable

        @Parcelize
        data class Team(
            val teamID: Long? = null,
            val teamName: String? = null
        ): Parcelable

        /**
         * Referenced from ServicePlanningDetails and from Event.Assignment alike.
         */
        @Parcelize
        data class User(
            val photo: String? = null,
            val id: Long? = null,
            val name: String? = null
        ): Parcelable
    }
}
