/*
 * One note on a pattern page, optionally tied to a row number and an x/y point.
 */
package com.lorlenor.shared.domain.model

data class PatternAnnotation(
    val id: String,
    val patternId: String,
    val page: Int,
    val rowNumber: Int?,
    val xNorm: Float?,
    val yNorm: Float?,
    val note: String,
    val createdAt: Long,
)
