/*
 * Checks the date helpers: how formatTimeRange chooses between all-day, date-only and
 * date-and-time text; conversions between API and slash dates, with an empty string for input that
 * can't be parsed; and the twelve month ranges from getYearMonthDateRanges.
 */
package com.norrevex.genesisapp.utils

import java.time.YearMonth
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DateUtilsTest {
    @Test
    fun timeRangesForAllDayMultiDayAndSameDay() {
        // Midnight to 23:59:59 on the same day reads "(All day)". The same times across several
        // days give only the two dates.
        assertEquals("Mar 10, 2024 (All day)", formatTimeRange("2024-03-10T00:00:00", "2024-03-10T23:59:59"))
        assertEquals("Mar 10, 2024 - Mar 12, 2024", formatTimeRange("2024-03-10T00:00:00", "2024-03-12T23:59:59"))
        // Other times are shown, and an end at :59 seconds is shown as the next minute, so
        // 16:59:59 reads 5:00 PM.
        assertEquals(
            "Mar 10, 2024 9:00 AM - Mar 11, 2024 5:00 PM",
            formatTimeRange("2024-03-10T09:00:00", "2024-03-11T16:59:59")
        )
        assertEquals("Mar 10, 2024 9:00 AM - 10:30 AM", formatTimeRange("2024-03-10T09:00:00", "2024-03-10T10:29:59"))
    }

    @Test
    fun apiAndSlashDatesConvertAndBadInputGivesEmpty() {
        assertEquals("03/05/2024", apiToSlashFormat("2024-03-05"))
        assertEquals("2024-03-05", slashToApiFormat("03/05/2024"))
        assertEquals("Mar 5, 2024", apiToMonthShortName("2024-03-05"))

        // Input in the wrong pattern gives an empty string instead of an error.
        assertEquals("", apiToSlashFormat("05.03.2024"))
        assertEquals("", slashToApiFormat("yesterday"))
        assertEquals("", apiToMonthShortName("soon"))
    }

    @Test
    fun twelveMonthRangesFromThisMonthOrAYearBackNewestFirst() {
        val slash = DateTimeFormatter.ofPattern("MM/dd/yyyy")
        fun range(month: YearMonth) = month.atDay(1).format(slash) to month.atEndOfMonth().format(slash)
        val now = YearMonth.now()

        // false gives this month and the next eleven in ascending order. true gives the twelve
        // months before this one, newest first. Each range runs from the first to the last day of
        // its month in MM/dd/yyyy.
        assertEquals((0L until 12L).map { range(now.plusMonths(it)) }, getYearMonthDateRanges(isPreviousYear = false))
        assertEquals((1L..12L).map { range(now.minusMonths(it)) }, getYearMonthDateRanges(isPreviousYear = true))
    }
}
