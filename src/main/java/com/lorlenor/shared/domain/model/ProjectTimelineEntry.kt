package com.lorlenor.shared.domain.model

/** 项目时间线的一条进度记录。 */
data class ProjectTimelineEntry(
    val id: String,
    val projectId: String,
    /** 记录对应的现实时刻 */
    val entryAt: Long,
    val progressPercent: Int?,
    val statusSnapshot: ProjectStatus?,
    val note: String,
    val imagePaths: List<String> = emptyList(),
    val createdAt: Long,
)
