package com.norrevex.genesisapp.servicePlanning.myAvailability

import android.os.Parcelable
import com.norrevex.genesisapp.api.serviceplanning.BlockedAvailabilityDetails
import com.norrevex.genesisapp.utils.formatTimeRange
import kotlinx.parcelize.Parcelize
import java.time.LocalDateTime

/** Rows of the my availability list: a header with the count of its entries, and the blocked dates. */
sealed class MyAvailabilityListItem {

    data class Header(
        val title: String,
        val count: Int,
        val isShortTitle: Boolean
    ) : MyAvailabilityListItem()

    /** A blocked date as the server keeps it: times are yyyy-MM-dd'T'HH:mm:ss, [showDateTime] the text shown. */
    @Parcelize
    data class MyAvailabilityItem(
        val id: Long?,
        val name: String?,
        val startsAt: String,
        val endsAt: String,
        val isAllDay: Boolean,
        val showDateTime: String
    ) : MyAvailabilityListItem(), Parcelable {

        val startDate: LocalDateTime get() = LocalDateTime.parse(startsAt)

        companion object {
            fun fromApi(details: BlockedAvailabilityDetails): MyAvailabilityItem {
                val startsAt = details.startsAt.orEmpty()
                val endsAt = details.endsAt.orEmpty()
                return MyAvailabilityItem(
                    details.id, details.name, startsAt, endsAt, details.allDay == true, formatTimeRange(startsAt, endsAt)
                )
            }
        }
    }
}
