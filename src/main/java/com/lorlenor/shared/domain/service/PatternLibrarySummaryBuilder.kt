/*
 * Summarises a pattern library in one pass. Drafts are dropped, each remaining pattern is tallied
 * into five attribute counters, and project references are counted per pattern id. The counters
 * then become labelled leaders and style slices. The object keeps no state between calls.
 */
package com.lorlenor.shared.domain.service

import com.lorlenor.shared.domain.model.Pattern
import com.lorlenor.shared.domain.model.Project

object PatternLibrarySummaryBuilder {
    fun build(all: List<Pattern>, projects: List<Project>): PatternLibrarySummary {
        val patterns = all.filterNot { it.isDraft }
        val total = patterns.size
        val knitted = patterns.count { it.knittedBefore }
        // knittedCount plus notKnittedCount always equals totalCount.
        val notKnitted = total - knitted

        val styleCounter = mutableMapOf<String, Int>()
        val designerCounter = mutableMapOf<String, Int>()
        val seasonCounter = mutableMapOf<String, Int>()
        val difficultyCounter = mutableMapOf<String, Int>()
        val methodCounter = mutableMapOf<String, Int>()

        patterns.forEach { p ->
            val style = p.style?.trim().orEmpty().ifBlank { "未填款式" }
            styleCounter[style] = (styleCounter[style] ?: 0) + 1

            val designer = p.designer?.trim().orEmpty().ifBlank { "未填设计师" }
            designerCounter[designer] = (designerCounter[designer] ?: 0) + 1

            val season = p.season?.labelZh() ?: "未填季节"
            seasonCounter[season] = (seasonCounter[season] ?: 0) + 1

            val difficulty = p.difficulty?.labelZh() ?: "未填难度"
            difficultyCounter[difficulty] = (difficultyCounter[difficulty] ?: 0) + 1

            val method = p.knittingMethod?.labelZh() ?: "未填方式"
            methodCounter[method] = (methodCounter[method] ?: 0) + 1
        }

        // Draft projects and blank pattern ids are ignored, and each project adds one use to its
        // id.
        val useCounter = projects.filter { !it.isDraft }
            .mapNotNull { it.patternId?.takeIf { id -> id.isNotBlank() } }
            .groupingBy { it }
            .eachCount()

        // On a tie the first id counted wins. The lookup falls back to drafts in all, and an id
        // that matches no pattern leaves mostUsedLabel null.
        val mostUsedPattern = useCounter.maxByOrNull { it.value }?.key?.let { id ->
            patterns.firstOrNull { it.id == id } ?: all.firstOrNull { it.id == id }
        }

        return PatternLibrarySummary(
            totalCount = total,
            knittedCount = knitted,
            notKnittedCount = notKnitted,
            topStyle = styleCounter.topOf(),
            topDesigner = designerCounter.topOf(),
            topSeason = seasonCounter.topOf(),
            topDifficulty = difficultyCounter.topOf(),
            topMethod = methodCounter.topOf(),
            mostUsedLabel = mostUsedPattern?.let { "${it.title}（${useCounter[it.id] ?: 0} 个项目）" },
            favorites = patterns.filter { it.liked }.map { it.title },
            styleSlices = styleCounter.entries
                .sortedByDescending { it.value }
                .map { PatternStatSlice(it.key, it.value) }
                .take(8)
        )
    }

    /**
     * Returns null only for an empty map. On a tie the first key inserted wins, so {A=2, B=2}
     * gives A.
     */
    private fun Map<String, Int>.topOf(): String? {
        val top = entries.maxByOrNull { it.value } ?: return null
        return "${top.key}（${top.value} 份）"
    }
}
