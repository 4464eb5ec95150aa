/*
 * Scores each inventory yarn against the requirements by adding points for weight, fiber keywords,
 * remaining grams and color hints, and records a readable reason for each hit. Yarns with a zero
 * score are dropped and the rest are sorted by score. The grade comes only from the two weights
 * and changes neither the score nor the order.
 */
package com.lorlenor.shared.domain.service

import com.lorlenor.shared.domain.model.Yarn
import com.lorlenor.shared.domain.model.YarnMatchCandidate
import com.lorlenor.shared.domain.model.YarnMatchGrade
import com.lorlenor.shared.domain.model.YarnRequirements
import com.lorlenor.shared.domain.model.YarnWeight

/**
 * 毛线匹配评分器：把「需求的规格字段（重量/成分/克重/色系）」与「库存毛线」逐条打分。
 *
 * 评分规则：
 * - 重量等级严格匹配：+40。未指定 weight 则跳过。
 * - 主成分关键字包含（不分大小写）：每个关键字 +20，可叠加。
 * - 克重满足需求（remainingGrams ≥ gramsApprox）：+25；已知剩余克重但不足时仅 +5。
 * - 色系接近（colorHint 与 colorTags 合并后，每个命中 colorName 子串的提示）：+15，可叠加。
 *
 * 返回仅 score > 0 的候选，按分数降序。同分时按库存原顺序保持稳定（sortedByDescending 稳定）。
 */
object YarnMatcher {

    fun match(
        requirements: YarnRequirements,
        inventory: List<Yarn>,
        colorTags: List<String> = emptyList()
    ): List<YarnMatchCandidate> {
        // Tags are trimmed and empties removed; colorHint is not trimmed, only skipped when blank.
        val cleanedColorTags = colorTags.map { it.trim() }.filter { it.isNotEmpty() }

        return inventory
            .map { yarn ->
                var score = 0
                val reasons = mutableListOf<String>()

                if (requirements.weight != null && yarn.weight == requirements.weight) {
                    score += 40
                    reasons += "粗细匹配 ${requirements.weight.name}"
                }

                // Keywords are not deduplicated, so a repeated keyword adds 20 each time.
                requirements.fiberKeywords.forEach { keyword ->
                    if (keyword.isNotBlank() && yarn.fiber.contains(keyword, ignoreCase = true)) {
                        score += 20
                        reasons += "成分含 $keyword"
                    }
                }

                // Example: needing 200 g, remaining 250 gives +25, remaining 150 gives +5, and
                // unknown remaining gives nothing.
                requirements.gramsApprox?.let { needed ->
                    val remaining = yarn.remainingGrams
                    if (remaining != null && remaining >= needed) {
                        score += 25
                        reasons += "克重足够 ${remaining}g ≥ ${needed}g"
                    } else if (remaining != null) {
                        score += 5
                        reasons += "克重偏少 ${remaining}g"
                    }
                }

                // 把需求的 colorHint 与 colorTags 合并为统一候选列表，每个命中 colorName 子串的提示 +15；
                // distinct 防止 colorHint 与某 colorTag 同字面量时双倍计分。
                val allColorHints = listOfNotNull(requirements.colorHint)
                    .filter { it.isNotBlank() } + cleanedColorTags
                // distinct is case-sensitive, so "Red" and "red" can both score.
                allColorHints.distinct().forEach { hint ->
                    if (yarn.colorName.contains(hint, ignoreCase = true)) {
                        score += 15
                        reasons += "色系接近 $hint"
                    }
                }

                // Example: a weight hit, one fiber hit, enough grams and one color hint total 40 +
                // 20 + 25 + 15 = 100.
                YarnMatchCandidate(yarn = yarn, score = score, reasons = reasons, grade = grade(requirements.weight, yarn.weight))
            }
            .filter { it.score > 0 }
            .sortedByDescending { it.score }
    }

    /**
     * The checks run in order, so Other against Other yields GSM_UNCERTAIN rather than
     * FULLY_MATCHES; the EXCEEDS/UNDER split relies on YarnWeight's own comparison order.
     */
    private fun grade(required: YarnWeight?, actual: YarnWeight): YarnMatchGrade = when {
        required == null -> YarnMatchGrade.NONE
        required == YarnWeight.Other || actual == YarnWeight.Other -> YarnMatchGrade.GSM_UNCERTAIN
        actual == required -> YarnMatchGrade.FULLY_MATCHES
        actual > required -> YarnMatchGrade.EXCEEDS
        else -> YarnMatchGrade.UNDER
    }
}
