/*
 * Reading position saved per pattern: page, optional row, highlights, open time.
 */
package com.lorlenor.shared.domain.model

data class PatternProgress(
    val patternId: String,
    val currentPage: Int,
    val currentRow: Int?,
    val highlightJson: String?,
    val lastOpenedAt: Long,
)
