package com.lorlenor.app.ui.pattern

import com.lorlenor.shared.domain.model.Pattern
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf

/** The list's facet options, each built by its flow from the whole library. */
internal object PatternOrganizerOptions {
    suspend fun designers(rows: List<Pattern>): List<String> = DesignerNamesFlow(flowOf(rows)).first()

    suspend fun colorTags(rows: List<Pattern>): List<String> = ColorTagsFlow(flowOf(rows)).first()

    suspend fun fiberTypes(rows: List<Pattern>): List<String> = YarnLabelsFlow(flowOf(rows)).first()
}

/** The list searches titles by the trimmed text. */
internal object PatternSearchKeywords {
    fun normalize(query: String): String = query.trim()
}
