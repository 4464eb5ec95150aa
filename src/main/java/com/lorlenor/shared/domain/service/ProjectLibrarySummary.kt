package com.lorlenor.shared.domain.service

/**
 * 项目汇总洞察。
 *
 * 全部是 **by-status / by-style + 平均进度 + 用时领跑者** 等纯汇总，
 * 来源既有的 Pattern 标签与 Project 字段。
 */
data class ProjectLibrarySummary(
    /** 总项目数。 */
    val totalCount: Int,
    /** 进行中项目数。 */
    val activeCount: Int,
    /** 已完成项目数。 */
    val completedCount: Int,
    /** 搁置项目数。 */
    val onHoldCount: Int,
    /** 烂尾项目数。 */
    val froggedCount: Int,

    /** 平均进度（仅统计有进度的项目），没有任何进度数据时为 null。 */
    val avgProgress: Int?,

    /** 出现次数最多的款式（来源 Pattern.style）及次数，无则 null。 */
    val topStyle: String?,
    /** 出现次数最多的适用人群（来源 Pattern.audience，按中文 label 汇总）及次数，无则 null。 */
    val topAudience: String?,
    /** 出现次数最多的颜色（来源 Pattern.colorTags，按 tag 文本汇总）及次数，无则 null。 */
    val topColor: String?,

    /** 综合用时最长的项目（显示名 + 时长文字），无则 null。 */
    val mostTimeLabel: String?,

    /** 项目状态分布。 */
    val statusSlices: List<ProjectStatSlice>,
)
