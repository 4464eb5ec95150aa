/*
 * Tests whether a progress percent falls within a bucket's inclusive range.
 */
package com.lorlenor.app.ui.project

internal fun ProjectProgressBucket.matches(progressPercent: Int?): Boolean {
    // Null counts as 0 and values are clamped, so 120 matches Done and -5 matches NotStarted.
    val p = (progressPercent ?: 0).coerceIn(0, 100)
    return when (this) {
        ProjectProgressBucket.NotStarted -> p <= 0
        ProjectProgressBucket.Low -> p in 1..25
        ProjectProgressBucket.Mid -> p in 26..50
        ProjectProgressBucket.High -> p in 51..75
        ProjectProgressBucket.Nearly -> p in 76..99
        ProjectProgressBucket.Done -> p >= 100
    }
}
