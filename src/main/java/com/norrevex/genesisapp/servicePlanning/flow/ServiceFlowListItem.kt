/*
 * Models the rows of a service flow list as a sealed Parcelable hierarchy with two kinds of row:
 * song/activity detail rows and section header rows. Each row type has companion factories that
 * map either of two API shapes, ServiceFlowItem or ServicePlanningDetails.Event.ServiceFlow, into
 * display-ready fields. The sealed parent lets one list hold both kinds and be passed through a
 * Bundle.
 */
package com.norrevex.genesisapp.servicePlanning.flow

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Parcelable
import androidx.annotation.ColorInt

import com.norrevex.fmskit.utils.KitUtils
import com.norrevex.genesisapp.R
import com.norrevex.genesisapp.servicePlanning.ServicePlanningAssignmentResponse.ServicePlanningDetails
import com.norrevex.genesisapp.utils.getColor
import com.norrevex.genesisapp.utils.getString

import kotlinx.parcelize.Parcelize

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

sealed class ServiceFlowListItem : Parcelable {

    @Parcelize
    class ServiceFlowDetails(
        val id: Long,
        val time: String? = null,
        val name: String? = null,
        val songName: String? = null,
        val eventStartsHere: Boolean? = null,
        val startSongKey: String? = null,
        val endSongKey: String? = null,
    ) : ServiceFlowListItem() {

        companion object {

            /**
             * Maps a ServiceFlowItem into a detail row. The start time is parsed with
             * DATE_TIME_UNIVERSAL, reformatted and lowercased. A missing id becomes 0 and a
             * missing eventStartsHere becomes false. The song keys come from the item's own
             * songKey and endingKey fields.
             */
            fun fromApi(apiValue: ServiceFlowItem): ServiceFlowDetails {
                // The !! below requires startTimeFormatted to parse, because a null date throws a
                // NullPointerException before any row is built.
                val startDate = KitUtils.convertStringToDate(
                    apiValue.startTimeFormatted,
                    KitUtils.DateFormatType.DATE_TIME_UNIVERSAL
                )
                return apiValue.run {
                    ServiceFlowDetails(
                        id = id ?: 0,
                        time = getFormattedDateTime(startDate!!).lowercase(),
                        name = activity?.activityName,
                        songName = song?.songName,
                        eventStartsHere = eventStartsHere ?: false,
                        startSongKey = songKey,
                        endSongKey = endingKey,
                    )
                }
            }

            /**
             * Same mapping as the ServiceFlowItem overload, with two differences. The id comes
             * from eventflowID, and both keys are read from the nested song, so they are null
             * whenever song is null.
             */
            fun fromApi(apiValue: ServicePlanningDetails.Event.ServiceFlow): ServiceFlowDetails {
                val startDate = KitUtils.convertStringToDate(
                    apiValue.startTimeFormatted,
                    KitUtils.DateFormatType.DATE_TIME_UNIVERSAL
                )
                return apiValue.run {
                    ServiceFlowDetails(
                        id = eventflowID ?: 0,
                        time = getFormattedDateTime(startDate!!).lowercase(),
                        name = activity?.activityName,
                        songName = song?.songName,
                        eventStartsHere = eventStartsHere ?: false,
                        startSongKey = song?.startKey,
                        endSongKey = song?.endingKey,
                    )
                }
            }

            /**
             * Builds a new SimpleDateFormat on each call rather than sharing one, since that class
             * is not thread-safe. Locale.US keeps locale-dependent parts of the output from
             * following the device language.
             */
            @SuppressLint("SimpleDateFormat")
            private fun getFormattedDateTime(date: Date): String =
                SimpleDateFormat(
                    KitUtils.DateFormatType.SERVICE_PLANNING_DIALOG_TIME_UNIVERSAL.format,
                    Locale.US
                ).format(date)

        }
    }

    /**
     * Section header row. dividerColor is a packed ARGB int, coming either from Color.parseColor
     * or from a colour resource.
     */
    @Parcelize
    class FlowElementHeader(
        val id: Long,
        @ColorInt val dividerColor: Int,
        val headerTitle: String? = null,
    ) : ServiceFlowListItem() {
        companion object {

            fun fromApi(apiValue: ServiceFlowItem): FlowElementHeader =
                apiValue.run {
                    FlowElementHeader(
                        id = id ?: 0,
                        dividerColor = Color.parseColor("#${activity?.divider_color ?: ""}"),
                        headerTitle = activity?.activityName ?: ""
                    )
                }

            /**
             * Synthetic service-start header not backed by API data. Its id of -1 keeps it apart
             * from API rows, whose missing ids map to 0, and its colour and title come from app
             * resources.
             */
            fun dummyStartServiceHeader() = FlowElementHeader(
                id = -1,
                dividerColor = getColor(R.color.start_service_flow_divider),
                headerTitle = getString(R.string.service_start)
            )

            fun fromApi(apiValue: ServicePlanningDetails.Event.ServiceFlow): FlowElementHeader =
                apiValue.run {
                    FlowElementHeader(
                        id = eventflowID ?: 0,
                        dividerColor = Color.parseColor("#${activity?.divider_color ?: ""}"),
                        headerTitle = activity?.activityName ?: ""
                    )
                }
        }
    }

}
