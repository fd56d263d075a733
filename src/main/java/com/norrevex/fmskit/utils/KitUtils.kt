package com.norrevex.fmskit.utils

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object KitUtils {
    /** The date patterns the servers send and the screens show. */
    enum class DateFormatType(val format: String) {
        /** Server date-times, e.g. 2024-03-10T09:30:00. */
        DATE_TIME_UNIVERSAL("yyyy-MM-dd'T'HH:mm:ss"),
        /** e.g. 9:30 AM */
        SERVICE_PLANNING_DIALOG_TIME_UNIVERSAL("h:mm a"),
        /** e.g. Mar 10, 2024 9:30 AM */
        MY_AVAILABILITY_DATE_TIME_FORMATTER("MMM d, yyyy h:mm a"),
        /** e.g. 9:30 AM */
        MY_AVAILABILITY_ONLY_TIME_FORMATTER("h:mm a"),
        /** e.g. Mar 10, 2024 */
        MY_AVAILABILITY_MONTH_DATE_FORMATTER("MMM d, yyyy")
    }

    /** The date [apiDate] in [dateFormatType]'s pattern, or null when there is none or it doesn't parse. */
    fun convertStringToDate(apiDate: String?, dateFormatType: DateFormatType): Date? {
        if (apiDate == null) return null
        return try {
            SimpleDateFormat(dateFormatType.format, Locale.US).parse(apiDate)
        } catch (e: ParseException) {
            null
        }
    }
}
