/*
 * Immutable note on one pattern page of a project, where xNorm and yNorm may be null and font size
 * and color have defaults.
 */
package com.lorlenor.shared.domain.model

data class ProjectAnnotation(
    val id: String,
    val projectId: String,
    val patternId: String,
    val page: Int,
    val xNorm: Float?,
    val yNorm: Float?,
    val note: String,
    val fontSize: Float = 14f,
    val colorArgb: Int = 0xFF000000.toInt(), // opaque black
    val createdAt: Long,
)
