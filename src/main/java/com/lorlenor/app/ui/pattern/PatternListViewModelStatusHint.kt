/*
 * Builds a one-line status text from the active choices. It lists the knitted flag, a non-All tab
 * label, each non-blank text filter, and the audience, season and difficulty labels, then always
 * ends with the sort label, all joined with " · ". With no filters set, the result is only the
 * sort label.
 */
package com.lorlenor.app.ui.pattern

import com.lorlenor.shared.domain.model.PatternFilter

fun patternStatusHint(
    filter: PatternFilter,
    sort: PatternSortMode,
    tab: PatternBrowseTab,
): String {
    val parts = mutableListOf<String>()
    when (filter.knittedBefore) {
        true -> parts += "织过"
        false -> parts += "未织"
        null -> Unit
    }
    if (tab != PatternBrowseTab.All) parts += tab.label
    filter.style.takeIf { it.isNotBlank() }?.let { parts += it }
    filter.designer.takeIf { it.isNotBlank() }?.let { parts += it }
    filter.colorTag.takeIf { it.isNotBlank() }?.let { parts += it }
    filter.fiberType.takeIf { it.isNotBlank() }?.let { parts += it }
    filter.audience?.let { parts += it.labelZh() }
    filter.season?.let { parts += it.labelZh() }
    filter.difficulty?.let { parts += it.labelZh() }
    parts += when (sort) {
        PatternSortMode.CreatedAtDesc -> "按加入时间排列"
        PatternSortMode.Difficulty -> "按难度排列"
        PatternSortMode.Style -> "按款式排列"
        PatternSortMode.Season -> "按季节排列"
        PatternSortMode.Designer -> "按设计师排列"
    }
    return parts.joinToString(" · ")
}
