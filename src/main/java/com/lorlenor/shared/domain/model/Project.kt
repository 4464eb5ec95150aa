/*
 * Holds one project's needle size, gauge, chosen size, yarn use and progress as an immutable
 * value, so edits go through copy() and produce new instances.
 */
package com.lorlenor.shared.domain.model

/**
 * Ten properties have no default and must always be passed, while omitted nullable ones stay null.
 */
data class Project(
    val id: String,
    val name: String,
    val patternId: String?,
    val needleMm: Double?,        // stored as mm
    val strands: Int? = null,
    val gaugeStitches: Double? = null,
    val gaugeRows: Double? = null,
    val castOnStitches: Int? = null,
    val knitRows: Int? = null,
    val selectedSizeLabel: String? = null,
    val satisfactionStars: Int? = null,
    val timeSpentMs: Long? = null,
    val status: ProjectStatus,
    val progressPercent: Int?,
    val notes: String?,
    val yarnIds: List<String>,
    val yarnUsedGrams: Map<String, Double> = emptyMap(),
    val isDraft: Boolean = false,
    val inventoryDeducted: Boolean = false,
    val createdAt: Long,
    val updatedAt: Long,
)
