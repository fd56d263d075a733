/*
 * Models the rows of the service planning lists and converts server responses into them. Event and
 * Rehearsals are Parcelable so they can be passed between screens. The fromApi factories replace
 * missing fields with 0, empty strings or Status.none. Server dates go through the private parse
 * helper with the universal date-time format, and are shown as a month-name date and a lowercase
 * time.
 */
package com.norrevex.genesisapp.servicePlanning

import android.os.Parcelable
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.norrevex.fmskit.utils.KitUtils
import com.norrevex.genesisapp.R
import com.norrevex.genesisapp.servicePlanning.ServicePlanningAssignmentResponse.ServicePlanningDetails
import com.norrevex.genesisapp.utils.getString
import com.norrevex.genesisapp.utils.monthNameFormat
import kotlinx.parcelize.Parcelize
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Rows of the service planning lists: the user's events, an event's rehearsals and assigned people, headers. */
sealed class ServicePlanningListItem {

    /** One of the user's assignments: [id] is the assignment's id, [eventId] its event's. */
    @Parcelize
    data class Event(
        val id: Long,
        val eventId: Long,
        val title: String,
        val location: String,
        val role: String,
        val team: String,
        val status: Status,
        val worshipDate: String?,
        val dateWithYear: String,
        val time: String
    ) : ServicePlanningListItem(), Parcelable {

        /**
         * Annotates the getter so lint checks callers pass it as a drawable. Being a computed
         * property, it is not part of the parceled data.
         */
        @get:DrawableRes
        val iconResource: Int get() = status.iconId

        /** An event that has begun can no longer be answered. */
        fun isExpiredEvent(): Boolean = parse(worshipDate)?.before(Date()) ?: false

        /**
         * intValue is the number the server sends for the status; textId and iconId are its label
         * and icon.
         */
        enum class Status(val intValue: Int, @StringRes private val textId: Int, @DrawableRes val iconId: Int) {
            accepted(1, R.string.service_planning_status_accepted, R.drawable.ic_status_accepted),
            tentative(2, R.string.service_planning_status_tentative, R.drawable.ic_status_tentative),
            declined(3, R.string.service_planning_status_declined, R.drawable.ic_status_declined),

            /** Not answered yet. */
            none(-1, R.string.service_planning_status_none, R.drawable.ic_status_none);

            fun text(): String = getString(textId)

            /**
             * Every answered status counts as supported; only none does not.
             */
            fun isStatusSupported(): Boolean = this != none

            /** The status as the server's requests and filters name it. */
            fun asRequestStatus(): String = name

            companion object {
                /**
                 * Matches on toInt, so 2, 2L and 2.0 all give tentative. A null or an unlisted
                 * number such as 0 gives none.
                 */
                fun fromInt(value: Number?): Status = entries.find { it.intValue == value?.toInt() } ?: none
            }
        }

        companion object {
            /** [fetchTimes]: also show the time of day. */
            fun fromApi(details: ServicePlanningDetails, fetchTimes: Boolean): Event {
                // A missing or unparseable worshipDate leaves date null, which makes both
                // dateWithYear and time empty.
                val date = parse(details.event?.worshipDate)
                return Event(
                    id = details.assignmentID ?: 0,
                    eventId = details.event?.eventId ?: 0,
                    title = details.event?.title.orEmpty(),
                    location = details.event?.location.orEmpty(),
                    role = details.role?.roleName.orEmpty(),
                    team = details.team?.teamName.orEmpty(),
                    status = Status.fromInt(details.status),
                    worshipDate = details.event?.worshipDate,
                    dateWithYear = date?.let { monthNameFormat().format(it) }.orEmpty(),
                    time = if (fetchTimes) date?.let { time(it) }.orEmpty() else ""
                )
            }
        }
    }

    @Parcelize
    data class Rehearsals(
        val id: Long,
        val dateWithYear: String,
        val time: String,
        val location: String,
        val notes: String
    ) : ServicePlanningListItem(), Parcelable {
        companion object {
            fun fromApi(rehearsal: ServicePlanningDetails.Rehearsal): Rehearsals {
                // Start and end are parsed separately. With both, time reads "start - end"; with
                // only one, just that time; with neither, it is empty.
                val start = parse(rehearsal.startDateTime)
                val end = parse(rehearsal.endTime)
                return Rehearsals(
                    id = rehearsal.id ?: 0,
                    dateWithYear = start?.let { monthNameFormat().format(it) }.orEmpty(),
                    time = listOfNotNull(start, end).joinToString(" - ") { time(it) },
                    location = rehearsal.location.orEmpty(),
                    notes = rehearsal.notes.orEmpty()
                )
            }
        }
    }

    /** A person assigned to an event. */
    data class UserDetails(
        val id: Long,
        val name: String,
        val photo: String?,
        val roleName: String,
        val teamName: String,
        val status: Event.Status
    ) : ServicePlanningListItem() {
        companion object {
            /**
             * assigneeName wins even when it is empty; only a null assigneeName falls back to the
             * user's name, and then to an empty string.
             */
            fun fromApi(assignment: ServicePlanningDetails.Event.Assignment) = UserDetails(
                id = assignment.assigneeID ?: 0,
                name = assignment.assigneeName ?: assignment.user?.name.orEmpty(),
                photo = assignment.user?.photo,
                roleName = assignment.roleName.orEmpty(),
                teamName = assignment.teamName.orEmpty(),
                status = Event.Status.fromInt(assignment.status)
            )
        }
    }

    /**
     * A section title; count is the number of events under it, and the adapter hides the count
     * text when it is zero.
     */
    data class Header(
        val id: Long?,
        val title: String,
        val count: Int,
        val isShortTitle: Boolean
    ) : ServicePlanningListItem()

    /**
     * Helpers shared by the factories of the nested classes.
     */
    private companion object {
        /**
         * Callers treat a null result as an unknown date.
         */
        fun parse(dateTime: String?): Date? =
            KitUtils.convertStringToDate(dateTime, KitUtils.DateFormatType.DATE_TIME_UNIVERSAL)

        /**
         * A new SimpleDateFormat is made per call because instances are not thread-safe. Locale.US
         * keeps the AM/PM markers in English before lowercasing; EventListAdapter uppercases the
         * time again for display.
         */
        fun time(date: Date): String =
            SimpleDateFormat(KitUtils.DateFormatType.SERVICE_PLANNING_DIALOG_TIME_UNIVERSAL.format, Locale.US)
                .format(date).lowercase()
    }
}
