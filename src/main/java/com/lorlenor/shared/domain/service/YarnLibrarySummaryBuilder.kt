/*
 * Builds a yarn library summary. Drafts and sold items are removed first, and every count, weight,
 * price, fiber, color-family and favorite figure is computed over that filtered list. Projects are
 * used only for the most-used line, where yarn ids are resolved against the filtered list before
 * the full stock. Each highlight is either a display string or null when nothing qualifies. The
 * results are passed positionally to YarnLibrarySummary, so the argument order must follow its
 * constructor.
 */
package com.lorlenor.shared.domain.service

import com.lorlenor.shared.data.mapper.decodeFiberParts
import com.lorlenor.shared.domain.model.Project
import com.lorlenor.shared.domain.model.Yarn
import com.lorlenor.shared.domain.model.YarnColorPalette
import com.lorlenor.shared.domain.yarn.yarnProductKey

/**
 * 毛线库统计摘要：从库存与项目列表聚合出「件数 / 克重 / 估值 / 成分占比 / 亮点」等字段。
 */
object YarnLibrarySummaryBuilder {

    fun build(stock: List<Yarn>, projects: List<Project>): YarnLibrarySummary {
        val yarns = stock.filterNot { it.isDraft || it.sold }
        val total = yarns.size
        // Counts distinct yarnProductKey results among the kept yarns, so yarns sharing a key
        // count once.
        val families = yarns.map(::yarnProductKey).toSet().size
        // Uses totalGrams, else remainingGrams, else 0; for example, one yarn with total 100 plus
        // one with only remaining 30 gives 130.
        val totalGrams = yarns.sumOf { it.totalGrams ?: it.remainingGrams ?: 0.0 }

        // 估值为近似值：价格按每 50g 计，乘以总克重换算。克重或价格缺失/非法一律跳过。
        // 无任何可计价条目时估值为 null。
        var spend = 0.0
        var priced = 0
        yarns.forEach { y ->
            val g = y.totalGrams ?: return@forEach
            val unit = y.price ?: return@forEach
            if (g <= 0.0 || unit < 0.0) return@forEach
            // Example: a price of 24 with 150 g adds 24 / 50 × 150 = 72.
            spend += (unit / 50.0) * g
            priced++
        }

        // 每件毛线按 percent 最高的成分计数，无成分时记为「未填」；按件数降序排列。
        val fiberCounts = mutableMapOf<String, Int>()
        yarns.forEach { y ->
            val parts = decodeFiberParts(y.fiber).filter { !it.type.isNullOrBlank() }
            // maxByOrNull keeps the earliest part when percents tie.
            val primary = parts.maxByOrNull { it.percent } ?: parts.firstOrNull()
            val label = primary?.type?.trim().orEmpty().ifBlank { "未填" }
            fiberCounts[label] = (fiberCounts[label] ?: 0) + 1
        }
        // mutableMapOf keeps insertion order and the sort is stable, so equal counts stay in
        // first-seen order.
        val fiberBreakdown = fiberCounts.entries
            .sortedByDescending { it.value }
            .map { (f, c) -> YarnFiberSlice(f, c) }
        val topFiberLine = fiberBreakdown.firstOrNull()?.let { "${it.label}（${it.count} 件）" }

        // Only positive prices qualify, and ties go to the earlier yarn; a whole price prints
        // without decimals, so 24.0 shows as "24" and 24.5 as "24.5".
        val mostExpensiveLine = yarns
            .filter { (it.price ?: 0.0) > 0.0 }
            .maxByOrNull { it.price ?: 0.0 }
            ?.let { y ->
                val prLab = (y.price ?: 0.0).let { if (it == it.toInt().toDouble()) it.toInt().toString() else it.toString() }
                buildString {
                    // A blank name or colorName is dropped, so a single part appears without the "
                    // · " separator.
                    append(listOf(y.name, y.colorName).filter { !it.isNullOrBlank() }.joinToString(" · "))
                    append("（")
                    append(prLab)
                    append(" 元/50g）")
                }
            }

        val colorFamCounts = mutableMapOf<String, Int>()
        yarns.forEach { y ->
            val ord = YarnColorPalette.familyOrderOf(y.colorName)
            val fam = YarnColorPalette.familyLabel(ord)
            colorFamCounts[fam] = (colorFamCounts[fam] ?: 0) + 1
        }
        // Ties pick the family inserted first; every kept yarn lands in some family label.
        val topColorFamilyLine = colorFamCounts.maxByOrNull { it.value }?.let { "${it.key}（${it.value} 件）" }

        // 「最常用毛线」按非草稿项目的 yarnIds 频次统计；先在仍在库的 yarns 中查找，
        // 找不到再回退到全部库存（可能命中已卖出或草稿条目）。都匹配不到时为 null。
        val useFreq = mutableMapOf<String, Int>()
        // A project that lists the same id twice counts it twice.
        projects.filterNot { it.isDraft }.forEach { p ->
            p.yarnIds.forEach { id -> useFreq[id] = (useFreq[id] ?: 0) + 1 }
        }
        // Ties pick the id seen first across the projects.
        val topUsedId = useFreq.maxByOrNull { it.value }?.key
        val topUsedYarn = topUsedId?.let { id ->
            yarns.firstOrNull { it.id == id } ?: stock.firstOrNull { it.id == id }
        }
        val mostUsedLine = topUsedYarn?.let { y ->
            val n = useFreq[y.id] ?: 0
            val main = listOf(y.name, y.colorName).filter { !it.isNullOrBlank() }.joinToString(" · ")
            "$main（$n 个项目）"
        }

        val loveds = yarns.filter { it.liked }.map { y ->
            listOf(y.name, y.colorName).filter { !it.isNullOrBlank() }.joinToString(" · ")
        }

        // spend becomes null when no yarn was priced, and fiberBreakdown is capped at 8 slices
        // while topFiberLine still reflects the full list.
        return YarnLibrarySummary(
            total,
            families,
            totalGrams,
            spend.takeIf { priced > 0 }?.let {
                // 保留 1 位小数。
                (kotlin.math.round(it * 10.0) / 10.0)
            },
            priced,
            topFiberLine,
            fiberBreakdown.take(8),
            mostExpensiveLine,
            topColorFamilyLine,
            mostUsedLine,
            loveds
        )
    }
}
