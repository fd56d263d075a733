/*
 * Date helpers built on SimpleDateFormat, Calendar and java.time. They build fixed-pattern
 * formatters, convert between the yyyy-MM-dd API form and MM/dd/yyyy or short month text, list
 * month ranges, and label availability time spans. The pattern factories build a new formatter per
 * call, but the API formatter is one shared instance.
 */
package com.norrevex.genesisapp.utils

import com.norrevex.fmskit.utils.KitUtils
import com.norrevex.genesisapp.helpers.Logging
import java.time.Duration
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.TimeZone
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

private const val NO_OF_MONTH_IN_YEAR = 12
private const val YEAR_RANGE = 1

/**
 * getApiDateFormat returns this single instance, so calling setUtcTimeZone on that result changes
 * every later API conversion.
 */
private val apiDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
fun getApiDateFormat() = apiDateFormat

fun onlyMonthNameWithYearFormat() = SimpleDateFormat("MMMM yyyy", Locale.getDefault())

fun monthNameFormat() = SimpleDateFormat("MMMM d, yyyy", Locale.getDefault())

fun monthShortNameFormat() = SimpleDateFormat("MMM d, yyyy", Locale.getDefault())

/**
 * Only ParseException becomes null; other exceptions from parse propagate.
 */
fun DateFormat.parseOrNull(source: String): Date? = try {
    parse(source)
} catch (e: ParseException) {
    null
}

fun DateFormat.setUtcTimeZone(): DateFormat = this.apply {
    timeZone = TimeZone.getTimeZone("UTC")
}

// THINGS IN USA ARE MONTH/DAY/YEAR, BUT AS WE GET INTO EUROPE WE HEAR DAY/MONTH/YEAR
fun digitSlashFormat() = SimpleDateFormat("MM/dd/yyyy", Locale.getDefault())

fun slashFormat() = SimpleDateFormat("MM/dd/yyyy", Locale.getDefault())

/**
 * Parses yyyy-MM-dd and reformats it as MM/dd/yyyy; unparseable input is logged and yields an
 * empty string.
 */
fun apiToSlashFormat(inputDate: String): String = try {
    getApiDateFormat().parse(inputDate)?.let { digitSlashFormat().format(it) }.orEmpty()
} catch (e: ParseException) {
    Logging.logException(e)
    ""
}

fun slashToApiFormat(inputDate: String): String = try {
    slashFormat().parse(inputDate)?.let { getApiDateFormat().format(it) }.orEmpty()
} catch (e: ParseException) {
    Logging.logException(e)
    ""
}

/**
 * A parse failure is logged and returns an empty string.
 */
fun apiToMonthShortName(inputDate: String): String? = try {
    getApiDateFormat().parse(inputDate)?.let { monthShortNameFormat().format(it) }
} catch (e: ParseException) {
    Logging.logException(e)
    ""
}

/* First and last day of twelve consecutive months, starting with the current month
   (one year back when isPreviousYear is set). */
fun getYearMonthDateRanges(
    isPreviousYear: Boolean,
    isNeedToReverse: Boolean = isPreviousYear
): List<Pair<String, String>> = mutableListOf<Pair<String, String>>().apply {
    // The calendar starts at the current moment; with isPreviousYear the first range is this month
    // one year back, so the twelve ranges end with last month.
    val calendar = Calendar.getInstance()

    if (isPreviousYear)
        calendar.add(Calendar.YEAR, -YEAR_RANGE)

    for (i in 0 until NO_OF_MONTH_IN_YEAR) {
        // Resetting to day 1 on each pass undoes the month-end day left by the previous step,
        // since adding a month to the 31st lands on the 28th to 30th.
        calendar.set(Calendar.DATE, 1)
        val startMonthDate = calendar.time
        calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE))
        val endMonthDate = calendar.time
        this.add(Pair(digitSlashFormat().format(startMonthDate), digitSlashFormat().format(endMonthDate)))

        calendar.add(Calendar.MONTH, 1)

    }

    // By default this reverses exactly when isPreviousYear is set, so the newest month comes
    // first.
    if (isNeedToReverse)
        this.reverse()
}

fun todaySlashFormat(): String = slashFormat().format(Date())

fun yesterday() = Calendar.getInstance().let {
    it.add(Calendar.DATE, -1)
    it.time
}

fun oneYearAgo() = Calendar.getInstance().let {
    it.add(Calendar.YEAR, -1)
    it.time
}


/* ---DATE TIME HANDLING FOR MY AVAILABILITY */


fun formatFullDateTime(dateTime: LocalDateTime): String =
    dateTime.format(
        DateTimeFormatter.ofPattern(KitUtils.DateFormatType.MY_AVAILABILITY_DATE_TIME_FORMATTER.format)
    )

fun formatTimeOnly(dateTime: LocalDateTime): String =
    dateTime.format(
        DateTimeFormatter.ofPattern(KitUtils.DateFormatType.MY_AVAILABILITY_ONLY_TIME_FORMATTER.format)
    )

/**
 * Both strings must be ISO local date-times, or LocalDateTime.parse throws. The duration is split
 * into whole days plus an hours:minutes:seconds remainder, and a 23:59:59 remainder marks a span
 * ending one second before midnight.
 */
fun formatTimeRange(strStartDate: String, strEndDate: String): String {
    val startDateTime = LocalDateTime.parse(strStartDate)
    val dateTimeFormatter =
        DateTimeFormatter.ofPattern(
            KitUtils.DateFormatType.MY_AVAILABILITY_MONTH_DATE_FORMATTER.format, Locale.US
        )
    val endDateTime = LocalDateTime.parse(strEndDate)

    val duration = Duration.between(startDateTime, endDateTime)
    val days = duration.toDays()
    val hours = duration.toHours() % 24
    val minutes = duration.toMinutes() % 60
    val seconds = duration.seconds % 60

    // Branches are tried in order. Anything unmatched, including an end before the start (negative
    // days), gets the final label, where the end is shown one second later, so 10:59:59 is
    // formatted as 11:00.
    return when {
        // Start 00:00:00 and end two days later at 23:59:59 give days 2 with remainder 23:59:59,
        // so only the two dates are shown; other multi-day spans show full date-times.
        days >= 1 -> {
            if (hours >= 23 && minutes == 59L && seconds == 59L) {
                "${startDateTime.format(dateTimeFormatter)} - ${endDateTime.format(dateTimeFormatter)}"
            } else {
                "${formatFullDateTime(startDateTime)} - ${formatFullDateTime(endDateTime.plusSeconds(1))}"
            }
        }

        // Start 00:00:00 and end 23:59:59 on the same day give the single-date All day label.
        days == 0L && hours == 23L && minutes == 59L && seconds == 59L ->
            "${startDateTime.format(dateTimeFormatter)} (All day)"

        else -> "${formatFullDateTime(startDateTime)} - ${formatTimeOnly(endDateTime.plusSeconds(1))}"
    }
}
