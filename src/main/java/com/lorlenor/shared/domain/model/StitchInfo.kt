package com.lorlenor.shared.domain.model

/**
 * Only id, nameZh, summary and tutorialHint are required; lists default empty, others null.
 */
data class StitchInfo(
    val id: String,
    val nameZh: String,
    val aliases: List<String> = emptyList(),
    val summary: String,
    val tutorialHint: String,
    val category: String? = null,
    val imageUrl: String? = null,
    val symbolUrl: String? = null,
    val diagramUrl: String? = null,
    val diagramSource: String? = null,
    val source: String? = null,
    val bookPage: Int? = null,
    val stepsZh: List<String> = emptyList()
)
