/*
 * Builds two period reports from repository snapshots: one for completed knitting projects and one
 * for yarn bought in a ReportPeriod. Each builder reads the current data once through first() or a
 * list call, drops drafts (and, for yarn, sold items), and keeps records whose date falls in
 * period.range(). It then tallies everything in local maps and counters in one pass. The same
 * figures feed three outputs: swipeable ReportPage cards, share text from ShareTemplates, and the
 * returned stats object. No state is kept between calls, so each call reads the repositories
 * again.
 */
package com.lorlenor.shared.domain.service

import com.lorlenor.shared.data.mapper.decodeFiberParts
import com.lorlenor.shared.data.mapper.primaryFiberLabel
import com.lorlenor.shared.domain.model.CategoryKind
import com.lorlenor.shared.domain.model.CountItem
import com.lorlenor.shared.domain.model.KnitReportStats
import com.lorlenor.shared.domain.model.ProjectStatus
import com.lorlenor.shared.domain.model.ReportPage
import com.lorlenor.shared.domain.model.ReportPeriod
import com.lorlenor.shared.domain.model.YarnInboundReportStats
import com.lorlenor.shared.domain.repository.CategoryRepository
import com.lorlenor.shared.domain.repository.PatternRepository
import com.lorlenor.shared.domain.repository.ProjectRepository
import com.lorlenor.shared.domain.repository.YarnRepository
import com.lorlenor.shared.platform.currentTimeMillis
import kotlinx.coroutines.flow.first

/**
 * 报告统计。
 */
class ReportStatsService(
    private val projectRepo: ProjectRepository,
    private val yarnRepo: YarnRepository,
    private val patternRepo: PatternRepository,
    private val categoryRepo: CategoryRepository,
) {
    /**
     * Uses the same filter and timestamp (updatedAt) as buildKnitReport, so a year offered here
     * matches the projects that report selects.
     */
    suspend fun availableKnitYears(nowMs: Long = currentTimeMillis()): List<Int> {
        // observeAll is a flow; first() suspends until its first emission and uses that as a
        // one-off snapshot.
        val rows = projectRepo.observeAll().first().filter { !it.isDraft && it.status == ProjectStatus.Completed }
        return ReportPeriod.availableYears(rows.map { it.updatedAt }, nowMs)
    }

    suspend fun availableYarnYears(nowMs: Long = currentTimeMillis()): List<Int> {
        val rows = yarnRepo.listAll().filter { !it.isDraft && !it.sold }
        // Falls back to createdAt when purchasedAt is null, which is the same date rule
        // buildYarnInboundReport uses to pick yarns.
        return ReportPeriod.availableYears(rows.map { it.purchasedAt ?: it.createdAt }, nowMs)
    }

    suspend fun buildKnitReport(period: ReportPeriod): KnitReportStats {
        val range = period.range()
        // Whether a completed project is in the period depends only on its updatedAt being inside
        // range.
        val projects = projectRepo.observeAll().first()
            .filter { !it.isDraft && it.status == ProjectStatus.Completed }
            .filter { it.updatedAt in range }

        val categories = categoryRepo.observeCategories(CategoryKind.Project).first()
        val membership = categoryRepo.observeMembership(CategoryKind.Project).first()
        // Maps category id to name, so membership ids that match no known category drop out in the
        // lookup below.
        val categoryNames = categories.associate { it.id to it.name }

        val categoryCountMap = mutableMapOf<String, Int>()
        // The has* flags tell "no data" apart from a real total of zero, so the pages can show a
        // placeholder sentence instead of 0.
        var totalSpend = 0.0
        var hasCost = false
        var totalYarnUsed = 0.0
        var hasYarnUsed = false
        val colorCountMap = mutableMapOf<String, Int>()
        var longestProjectName: String? = null
        var longestProjectDays: Int? = null
        val satisfactions = mutableListOf<Int>()
        val highlightLabels = mutableListOf<String>()

        for (project in projects) {
            highlightLabels.add(project.name)

            // Each project gets exactly one label. First choice is the first membership id that
            // resolves to a name. Next is the style of the linked pattern. Last is the fixed
            // fallback label. Category counts therefore always sum to projectCount.
            val categoryName = membership[project.id]?.mapNotNull { categoryNames[it] }?.firstOrNull()
                ?: project.patternId?.let { patternRepo.getById(it)?.style }
                ?: "未分类"
            categoryCountMap[categoryName] = (categoryCountMap[categoryName] ?: 0) + 1

            // Ratings outside 1..5 are ignored and do not count toward satisfactionRatedCount.
            project.satisfactionStars?.let { stars ->
                if (stars in 1..5) satisfactions.add(stars)
            }

            // Sorting by entryAt makes first() and last() the earliest and latest check-ins. The
            // span fallback needs at least two entries.
            val timeline = projectRepo.listTimeline(project.id).sortedBy { it.entryAt }
            // 优先用记录的耗时，否则用首末打卡的跨度
            val spanMs = project.timeSpentMs?.takeIf { it > 0 }
                ?: timeline.takeIf { it.size >= 2 }?.let { it.last().entryAt - it.first().entryAt }
            if (spanMs != null && spanMs > 0) {
                // Rounds half up to whole days, with a minimum of 1. For example, 36 h gives 1.5 +
                // 0.5 = 2.0, so 2 days. 2 h gives about 0.08 + 0.5, which truncates to 0 and is
                // raised to 1.
                val days = (spanMs / 86_400_000.0 + 0.5).toInt().coerceAtLeast(1)
                // The comparison is strict, so on a tie the project seen first keeps the longest
                // title.
                if (longestProjectDays == null || days > longestProjectDays!!) {
                    longestProjectDays = days
                    longestProjectName = project.name
                }
            }

            // Yarn ids are counted per project. A yarn used by two projects adds its color twice
            // and its usage twice.
            for (yarnId in project.yarnIds) {
                // Ids that no longer resolve are skipped silently.
                val yarn = yarnRepo.getById(yarnId) ?: continue
                val colorName = yarn.colorName.trim().ifBlank { "未命名" }
                colorCountMap[colorName] = (colorCountMap[colorName] ?: 0) + 1

                // 没有剩余量但已扣库存时，按总量的一半估算用量
                val used = when {
                    // Usage is total minus remaining, floored at 0. For example, 100 g total with
                    // 30 g left gives 70 g, and a remaining value above the total gives 0.
                    yarn.totalGrams != null && yarn.remainingGrams != null ->
                        (yarn.totalGrams - yarn.remainingGrams).coerceAtLeast(0.0)
                    // With only a total known and stock already deducted, half is assumed, so 100
                    // g counts as 50 g. Otherwise usage stays unknown and is left out.
                    yarn.totalGrams != null && project.inventoryDeducted -> yarn.totalGrams * 0.5
                    else -> null
                }
                if (used != null && used > 0) {
                    totalYarnUsed += used
                    hasYarnUsed = true
                    // Price is treated as per 50 g. For example, 20 per 50 g with 70 g used adds
                    // 20 / 50 × 70 = 28. A yarn with a price but no usage adds no cost.
                    val pricePer50g = yarn.price
                    if (pricePer50g != null) {
                        totalSpend += (pricePer50g / 50.0) * used
                        hasCost = true
                    }
                }
            }
        }

        // The descending sort is stable, so categories with equal counts keep the order they were
        // first met.
        val categoryCounts = categoryCountMap.entries
            .sortedByDescending { it.value }
            .map { (label, count) -> CountItem(label, count) }

        // On a tie, maxByOrNull keeps the first color inserted. It returns null when no yarn
        // resolved.
        val topColor = colorCountMap.maxByOrNull { it.value }?.key
        // This averages only the valid star ratings collected above.
        val avgSatisfaction = if (satisfactions.isEmpty()) null else satisfactions.sum().toDouble() / satisfactions.size

        // Pages, share text and the result all get the same round1 values, so they show identical
        // numbers.
        val pages = buildKnitPages(
            periodLabel = period.labelZh(),
            projectCount = projects.size,
            categoryCounts = categoryCounts,
            estimatedCostYuan = if (hasCost) round1(totalSpend) else null,
            yarnUsedGrams = if (hasYarnUsed) round1(totalYarnUsed) else null,
            topColor = topColor,
            longestProjectName = longestProjectName,
            longestProjectDays = longestProjectDays,
            avgSatisfaction = avgSatisfaction?.let { round1(it) },
            satisfactionRatedCount = satisfactions.size,
        )
        // Name and days are always assigned together in the loop, so both are null or both are
        // set.
        val longestLabel = if (longestProjectName != null && longestProjectDays != null) {
            "$longestProjectName（${longestProjectDays}天）"
        } else {
            null
        }
        // The share line lists at most the five largest categories, joined with the Chinese
        // enumeration comma.
        val shareText = ShareTemplates.xiaohongshuKnitReport(
            periodLabel = period.labelZh(),
            projectCount = projects.size,
            topCategoriesLine = categoryCounts.take(5).joinToString("、") { "${it.label} ${it.count}件" },
            yarnUsedGrams = if (hasYarnUsed) round1(totalYarnUsed) else null,
            topColor = topColor,
            longestProjectLine = longestLabel,
            avgSatisfaction = avgSatisfaction?.let { round1(it) },
        )
        // highlightNames holds the first eight completed project names, in repository order.
        return KnitReportStats(
            periodLabel = period.labelZh(),
            projectCount = projects.size,
            categoryCounts = categoryCounts,
            estimatedCostYuan = if (hasCost) round1(totalSpend) else null,
            yarnUsedGrams = if (hasYarnUsed) round1(totalYarnUsed) else null,
            topColor = topColor,
            longestProjectName = longestProjectName,
            longestProjectDays = longestProjectDays,
            avgSatisfaction = avgSatisfaction?.let { round1(it) },
            satisfactionRatedCount = satisfactions.size,
            highlightNames = highlightLabels.take(8),
            pages = pages,
            shareText = shareText,
        )
    }

    /**
     * Selects non-draft, unsold yarns by purchasedAt, falling back to createdAt, within range.
     */
    suspend fun buildYarnInboundReport(period: ReportPeriod): YarnInboundReportStats {
        val range = period.range()
        val yarns = yarnRepo.listAll()
            .filter { !it.isDraft && !it.sold }
            .filter { (it.purchasedAt ?: it.createdAt) in range }

        val fiberCountMap = mutableMapOf<String, Int>()
        val colorCountMap = mutableMapOf<String, Int>()
        val brandCountMap = mutableMapOf<String, Int>()
        var totalGrams = 0.0
        var hasGrams = false
        var highestPrice: Pair<String, Double>? = null

        for (yarn in yarns) {
            // The primary fiber is the part with the highest percent, and the first one wins a
            // tie. If that part's type is blank, primaryFiberLabel is used unless it returns the
            // dash placeholder. Failing both, the fixed "not filled" label is used.
            val primaryFiber = decodeFiberParts(yarn.fiber)
                .maxByOrNull { it.percent }
                ?.type
                ?.takeIf { it.isNotBlank() }
                ?: primaryFiberLabel(yarn.fiber).takeIf { it != "—" }
                ?: "未填"
            fiberCountMap[primaryFiber] = (fiberCountMap[primaryFiber] ?: 0) + 1

            val color = yarn.colorName.trim().ifBlank { "未命名" }
            colorCountMap[color] = (colorCountMap[color] ?: 0) + 1

            val brand = yarn.brand?.trim()?.takeIf { it.isNotBlank() } ?: "未填品牌"
            brandCountMap[brand] = (brandCountMap[brand] ?: 0) + 1

            // Only yarns with a known totalGrams add to the sum. hasGrams keeps "no weights" apart
            // from 0 g.
            if (yarn.totalGrams != null) {
                totalGrams += yarn.totalGrams
                hasGrams = true
            }
            // The comparison is strict, so the first yarn at the top price is kept. The label
            // joins the name and the untrimmed colorName.
            if (yarn.price != null && (highestPrice == null || yarn.price > highestPrice.second)) {
                highestPrice = "${yarn.name} · ${yarn.colorName}" to yarn.price
            }
        }

        val topFiber = fiberCountMap.maxByOrNull { it.value }?.key
        val topColor = colorCountMap.maxByOrNull { it.value }?.key
        // Brands are ranked by count, keeping the first eight, with ties in the order first seen.
        val brandCounts = brandCountMap.entries
            .sortedByDescending { it.value }
            .take(8)
            .map { (label, count) -> CountItem(label, count) }

        val pages = buildYarnPages(
            periodLabel = period.labelZh(),
            yarnCount = yarns.size,
            totalGrams = if (hasGrams) round1(totalGrams) else null,
            topFiber = topFiber,
            topColor = topColor,
            highestPriceYarn = highestPrice?.first,
            highestPricePer50g = highestPrice?.second,
            brandCounts = brandCounts,
        )
        // Only the share text formats the price through formatNum. Pages and the result get the
        // raw, unrounded price.
        val highestPriceLabel = highestPrice?.let { (name, price) ->
            "$name（${formatNum(price)}元/50g）"
        }
        val shareText = ShareTemplates.xiaohongshuYarnInboundReport(
            periodLabel = period.labelZh(),
            yarnCount = yarns.size,
            totalGrams = if (hasGrams) round1(totalGrams) else null,
            topFiber = topFiber,
            topColor = topColor,
            highestPriceYarn = highestPriceLabel,
        )
        return YarnInboundReportStats(
            periodLabel = period.labelZh(),
            yarnCount = yarns.size,
            totalGrams = if (hasGrams) round1(totalGrams) else null,
            topFiber = topFiber,
            topColor = topColor,
            highestPriceYarn = highestPrice?.first,
            highestPricePer50g = highestPrice?.second,
            brandCounts = brandCounts,
            pages = pages,
            shareText = shareText,
        )
    }

    /**
     * Always returns four pages. Each missing statistic switches its sentence to a placeholder
     * instead of removing the page.
     */
    private fun buildKnitPages(
        periodLabel: String,
        projectCount: Int,
        categoryCounts: List<CountItem>,
        estimatedCostYuan: Double?,
        yarnUsedGrams: Double?,
        topColor: String?,
        longestProjectName: String?,
        longestProjectDays: Int?,
        avgSatisfaction: Double?,
        satisfactionRatedCount: Int,
    ): List<ReportPage> = listOf(
        ReportPage(
            title = "编织小结",
            body = "$periodLabel\n\n你共完成了 $projectCount 件作品。\n\n点击继续翻页 →",
            footnote = "Lorlenor",
        ),
        ReportPage(
            title = "种类与花费",
            body = buildString {
                // This is empty only when there are no projects, because every project adds one
                // category.
                if (categoryCounts.isEmpty()) {
                    append("这段时间还没有完成的作品，继续织吧！")
                } else {
                    append(categoryCounts.joinToString("\n") { "· ${it.label}：${it.count}件" })
                }
                append("\n\n")
                if (estimatedCostYuan != null) {
                    append("约花费毛线 ${formatNum(estimatedCostYuan)} 元")
                } else {
                    append("用线成本暂无法估算（补全单价与用量后更准）")
                }
            },
        ),
        ReportPage(
            title = "用线与色彩",
            body = buildString {
                if (yarnUsedGrams != null) {
                    append("共用掉约 ${formatNum(yarnUsedGrams)} g 毛线")
                } else {
                    append("用线量暂无统计")
                }
                append("\n\n")
                append(topColor?.let { "出镜率最高的颜色：$it" } ?: "颜色还不够多，等你继续点缀")
            },
        ),
        ReportPage(
            title = "耗时与满意度",
            body = buildString {
                append(
                    if (longestProjectName != null && longestProjectDays != null) {
                        "耗时最久：$longestProjectName（约 $longestProjectDays 天）"
                    } else {
                        "暂无足够的打卡跨度来估耗时"
                    },
                )
                append("\n\n")
                append(
                    avgSatisfaction?.let { "平均满意度 ${formatNum(it)} / 5（${satisfactionRatedCount}件已评）" }
                        ?: "完成作品还没打分，可在项目详情里点亮五星",
                )
                append("\n\n继续保持编织的节奏，也别忘了休息眼睛和腕子。")
            },
        ),
    )

    /**
     * Always returns four pages. The first combines the yarn count with the total weight or a
     * "missing" note.
     */
    private fun buildYarnPages(
        periodLabel: String,
        yarnCount: Int,
        totalGrams: Double?,
        topFiber: String?,
        topColor: String?,
        highestPriceYarn: String?,
        highestPricePer50g: Double?,
        brandCounts: List<CountItem>,
    ): List<ReportPage> = listOf(
        ReportPage(
            title = "毛线入库小结",
            body = "$periodLabel\n\n你入库了 $yarnCount 条毛线。\n${totalGrams?.let { "入库总重约 ${formatNum(it)} g" } ?: "总重量暂缺"}\n\n点击继续翻页 →",
            footnote = "Lorlenor",
        ),
        ReportPage(
            title = "成分与颜色",
            body = buildString {
                append(topFiber?.let { "含量出镜最多：$it" } ?: "成分还不够丰富")
                append("\n\n")
                append(topColor?.let { "颜色出镜最多：$it" } ?: "色彩还在积累中")
            },
        ),
        ReportPage(
            title = "单价亮点",
            body = buildString {
                if (highestPriceYarn != null && highestPricePer50g != null) {
                    append("单价最高：$highestPriceYarn")
                    append("\n")
                    append("${formatNum(highestPricePer50g)} 元 / 50g")
                } else {
                    append("暂无单价数据")
                }
            },
        ),
        ReportPage(
            title = "品牌分布",
            body = buildString {
                if (brandCounts.isEmpty()) {
                    append("暂无品牌统计")
                } else {
                    append(brandCounts.joinToString("\n") { "· ${it.label}：${it.count}条" })
                }
                append("\n\n收藏有度，织完更开心。")
            },
        ),
    )

    /**
     * kotlin.math.round rounds halves to even. For example, 12.345 gives 123.45, which rounds to
     * 123, giving 12.3, while 0.25 gives 2.5, which rounds to 2, giving 0.2.
     */
    private fun round1(v: Double): Double = kotlin.math.round(v * 10.0) / 10.0

    /** 为整数时按整数显示 */
    private fun formatNum(v: Double): String {
        // Only whole values drop the decimal part: 3.0 prints "3", while 3.02 and 2.98 keep their
        // fractions. An unrounded price such as 25.04 prints as "25.04".
        return if (v == kotlin.math.round(v)) {
            // toLong drops the ".0", which is safe here because the value has no fractional part.
            v.toLong().toString()
        } else {
            // Double.toString switches to exponent notation for very large or very small
            // magnitudes, such as 1.0E7.
            v.toString()
        }
    }
}
