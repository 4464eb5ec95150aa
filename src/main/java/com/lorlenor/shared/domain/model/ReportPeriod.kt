package com.lorlenor.shared.domain.model

import com.lorlenor.shared.platform.currentTimeMillis
import kotlin.ranges.LongRange

/**
 * User-selectable reporting window for period reports.
 *
 * [range] is an inclusive epoch-ms range. Rolling periods count backward from `nowMs`
 * (90 / 180 days); calendar-year periods are anchored to UTC year boundaries ([startOfUtcYear]).
 */
sealed class ReportPeriod {
    /** Rolling window = past 90 days ending now. */
    data object Past3Months : ReportPeriod() {
        override fun toString(): String = "Past3Months"
    }

    /** Rolling window = past 180 days ending now. */
    data object Past6Months : ReportPeriod() {
        override fun toString(): String = "Past6Months"
    }

    /** A full UTC calendar year. */
    data class CalendarYear(val year: Int) : ReportPeriod()

    /** Simplified-Chinese label for the period. */
    fun labelZh(): String = when (this) {
        Past3Months -> "过去三个月"
        Past6Months -> "过去半年"
        is CalendarYear -> "${year}年"
    }

    /** Inclusive epoch-ms window in UTC. Defaults: ending now. */
    fun range(nowMs: Long = currentTimeMillis()): LongRange {
        val end = nowMs
        // Rolling periods subtract whole 24-hour days, so Past3Months starts 7,776,000,000 ms (90
        // × 86,400,000) before nowMs.
        val start = when (this) {
            is Past3Months -> end - 90L * 24 * 60 * 60 * 1000
            is Past6Months -> end - 180L * 24 * 60 * 60 * 1000
            is CalendarYear -> startOfUtcYear(year)
        }
        // CalendarYear ignores nowMs, so the current year's range runs to its last millisecond
        // even though that lies in the future.
        val endInclusive = when (this) {
            // A calendar year ends one millisecond before the following year starts.
            is CalendarYear -> startOfUtcYear(year + 1) - 1L
            else -> end
        }
        return LongRange(start, endInclusive)
    }

    companion object {
        /**
         * Distinct UTC calendar years of the given timestamps plus the current year,
         * limited to 2000..2100, newest first.
         */
        fun availableYears(
            fromMs: Collection<Long>,
            nowMs: Long = currentTimeMillis(),
        ): List<Int> {
            // The set drops duplicate years. The current year is added even for empty input, but
            // any year outside 2000..2100 is then filtered out.
            val years = fromMs.mapTo(mutableSetOf()) { yearOfUtc(it) }
            years.add(yearOfUtc(nowMs))
            return years.filter { it in 2000..2100 }.sortedDescending()
        }
    }
}
