/*
 * Immutable named marker for one page of a project.
 */
package com.lorlenor.shared.domain.model

data class ProjectBookmark(
    val id: String,
    val projectId: String,
    val page: Int,
    val name: String,
    val createdAtMs: Long,
)
