package com.lorlenor.app.ui.pattern

import com.lorlenor.shared.domain.model.Pattern
import com.lorlenor.shared.domain.model.PatternFilter
import com.lorlenor.shared.domain.model.Season

/**
 * Only filter fields count here; tab and sort mode do not.
 */
fun PatternFilter.hasAttributeFilters(): Boolean =
    season != null || audience != null || difficulty != null || style.isNotBlank() ||
        designer.isNotBlank() || colorTag.isNotBlank() || fiberType.isNotBlank() || knittedBefore != null

fun sortPatterns(list: List<Pattern>, mode: PatternSortMode): List<Pattern> {
    // Every mode breaks ties newest first.
    val byCreatedDesc = compareByDescending<Pattern> { it.createdAt }
    return when (mode) {
        PatternSortMode.CreatedAtDesc -> list.sortedWith(byCreatedDesc)
        PatternSortMode.Difficulty -> list.sortedWith(
            compareBy<Pattern> { it.difficulty?.toStars() ?: 0 }.then(byCreatedDesc),
        )
        PatternSortMode.Style -> list.sortedWith(
            compareBy<Pattern> { it.style.sortKey() }.then(byCreatedDesc),
        )
        PatternSortMode.Season -> list.sortedWith(
            compareBy<Pattern> { seasonOrder(it.season) }.then(byCreatedDesc),
        )
        PatternSortMode.Designer -> list.sortedWith(
            compareBy<Pattern> { it.designer.sortKey() }.then(byCreatedDesc),
        )
    }
}

// Missing or blank values sort after all others.
private fun String?.sortKey(): String {
    // Trim and lowercase so " Lace" and "lace" share a key and tie, falling back to creation time.
    val normalized = this?.trim()?.lowercase()
    return if (normalized.isNullOrBlank()) "\uFFFF" else normalized
}

private fun seasonOrder(season: Season?): Int =
    when (season) {
        Season.Spring -> 0
        Season.Summer -> 1
        // SpringAutumn sits between Summer and Autumn; a missing season ranks last.
        Season.SpringAutumn -> 2
        Season.Autumn -> 3
        Season.Winter -> 4
        Season.All -> 5
        null -> 6
    }
