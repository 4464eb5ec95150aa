/*
 * Six progress buckets, each carrying its display label, running from not started through four
 * percentage ranges to done.
 */
package com.lorlenor.app.ui.project

/** 项目进度分段：`Low/Mid/High/Nearly` 是左闭右闭的百分比范围。 */
enum class ProjectProgressBucket(
    val label: String,
) {
    NotStarted("未开始"),
    Low("1–25%"),
    Mid("26–50%"),
    High("51–75%"),
    Nearly("76–99%"),
    Done("已完成"),
}
