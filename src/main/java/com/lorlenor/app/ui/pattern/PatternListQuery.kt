/*
 * Bundles the pattern list's filter, sort mode, search text, browse tab and id sets into one
 * immutable value.
 */
package com.lorlenor.app.ui.pattern

import com.lorlenor.shared.domain.model.PatternFilter

/**
 * Generated equals compares all seven fields, with the map and sets compared by content.
 */
internal data class PatternListQuery(
    val filter: PatternFilter,
    val sort: PatternSortMode,
    val text: String,
    val catId: String?,
    val mem: Map<String, Set<String>>,
    val browseTab: PatternBrowseTab,
    val stashIds: Set<String>
)
