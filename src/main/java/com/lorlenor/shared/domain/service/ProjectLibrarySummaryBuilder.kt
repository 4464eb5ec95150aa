/*
 * Builds a summary of a project library from its non-draft projects and a pattern index keyed by
 * pattern id. One pass over the visible projects tallies style, audience and color counts, and
 * separate passes compute status counts, average progress and the longest-running project. The
 * private topOf extension turns each tally into a "key（n 个）" label for the result.
 */
package com.lorlenor.shared.domain.service

import com.lorlenor.shared.domain.model.Pattern
import com.lorlenor.shared.domain.model.Project
import com.lorlenor.shared.domain.model.ProjectStatus

object ProjectLibrarySummaryBuilder {

    /**
     * 从项目列表 + 关联 Pattern 索引构造洞察汇总。
     *
     * - 草稿项目不参与统计。
     * - patternsById 为 key=PatternId、value=Pattern 的索引。
     */
    fun build(
        projects: List<Project>,
        patternsById: Map<String, Pattern>,
    ): ProjectLibrarySummary {
        // Drafts are dropped once here, so every count, average, tally and slice below uses the
        // same visible list.
        val visible = projects.filter { !it.isDraft }
        val total = visible.size
        val active = visible.count { it.status == ProjectStatus.Active }
        val completed = visible.count { it.status == ProjectStatus.Completed }
        val onHold = visible.count { it.status == ProjectStatus.OnHold }
        val frogged = visible.count { it.status == ProjectStatus.Frogged }

        // 平均进度：按 0..100 闭区间裁切后取整数平均
        val withProgress = visible.mapNotNull { it.progressPercent?.coerceIn(0, 100) }
        // Null progress values are skipped and the rest clipped before averaging; integer division
        // truncates, e.g. 50 and 120 become 50 and 100, giving 150 / 2 = 75.
        val avg = if (withProgress.isEmpty()) null else (withProgress.sum() / withProgress.size)

        // 款式 / 人群 / 颜色汇总
        val styleCounts = mutableMapOf<String, Int>()
        val audienceCounts = mutableMapOf<String, Int>()
        val colorCounts = mutableMapOf<String, Int>()

        // A project with no pattern, or whose id is absent from patternsById, still lands in the
        // placeholder buckets, so each visible project adds at least one to each tally; audiences
        // and colors can add several.
        visible.forEach { project ->
            val pattern = project.patternId?.let { patternsById[it] }
            val style = pattern?.style?.trim().orEmpty().ifBlank { "未关联款式" }
            styleCounts[style] = (styleCounts[style] ?: 0) + 1

            val audiences = pattern?.audience?.map { it.labelZh() } ?: emptyList()
            if (audiences.isEmpty()) {
                audienceCounts["未填适用"] = (audienceCounts["未填适用"] ?: 0) + 1
            } else {
                audiences.forEach { aud ->
                    audienceCounts[aud] = (audienceCounts[aud] ?: 0) + 1
                }
            }

            // Tags split on ASCII comma, full-width comma and enumeration comma, e.g. "红, 白，红"
            // counts 红 twice and 白 once.
            val colors = pattern?.colorTags.orEmpty()
                .split(",", "，", "、")
                .map { it.trim() }
                .filter { it.isNotEmpty() }
            if (colors.isEmpty()) {
                colorCounts["未填颜色"] = (colorCounts["未填颜色"] ?: 0) + 1
            } else {
                colors.forEach { c ->
                    colorCounts[c] = (colorCounts[c] ?: 0) + 1
                }
            }
        }

        // 用时领跑者：同值时取先出现的那条，用时为 0 则不显示
        val mostTime = visible.maxByOrNull { it.timeSpentMs ?: 0L }
            ?.takeIf { (it.timeSpentMs ?: 0L) > 0L }
            ?.let {
                // The `!!` is reached only after takeIf has confirmed a positive time.
                val hours = it.timeSpentMs!!.toDouble() / (60.0 * 60.0 * 1000.0)
                val durationText = when {
                    // Hours round to one decimal and whole values drop ".0": 5,400,000 ms gives
                    // "1.5 小时" and 7,200,000 ms gives "2 小时". Under an hour, minutes are floored
                    // with a minimum of 1, so 30,000 ms gives "1 分钟".
                    hours >= 1.0 -> "${(kotlin.math.round(hours * 10) / 10.0).let { v -> if (v == v.toInt().toDouble()) "${v.toInt()}" else "$v" }} 小时"
                    else -> "${(it.timeSpentMs!! / 60_000L).coerceAtLeast(1)} 分钟"
                }
                "${it.name}（$durationText）"
            }

        // Slices keep a fixed status order, and zero-count statuses are omitted.
        val statusSlices = listOf(
            ProjectStatSlice("进行中", active),
            ProjectStatSlice("已完成", completed),
            ProjectStatSlice("搁置", onHold),
            ProjectStatSlice("烂尾", frogged),
        ).filter { it.count > 0 }

        return ProjectLibrarySummary(
            totalCount = total,
            activeCount = active,
            completedCount = completed,
            onHoldCount = onHold,
            froggedCount = frogged,
            avgProgress = avg,
            topStyle = styleCounts.topOf(),
            topAudience = audienceCounts.topOf(),
            topColor = colorCounts.topOf(),
            mostTimeLabel = mostTime,
            statusSlices = statusSlices,
        )
    }

    /** 取 counter 中次数最多的项，格式为 "key（n 个）"；空 map 返回 null。tie 时取首次出现。 */
    private fun Map<String, Int>.topOf(): String? {
        // Starting at -1 lets the first entry win. Strict > keeps the earliest key on ties, and
        // mutableMapOf preserves insertion order, i.e. first-seen project order.
        var bestKey: String? = null
        var bestValue = -1
        forEach { (k, v) ->
            if (v > bestValue) {
                bestValue = v
                bestKey = k
            }
        }
        return bestKey?.let { "$it（${bestValue} 个）" }
    }
}
