/*
 * Builds share texts from an item's fields. Every public function passes its parts to `lines`,
 * which drops nulls, joins the rest with newlines and trims the result. A part is null when its
 * field is missing or blank. An explicit "" leaves an empty line, which puts a gap before the
 * hashtag line from `tags`. Numbers go through `num`, and yarn names and specs go through
 * `yarnTitle` and `yarnSpecLines`.
 */
package com.lorlenor.shared.domain.service

import com.lorlenor.shared.data.mapper.formatFiberDisplay
import com.lorlenor.shared.domain.model.Pattern
import com.lorlenor.shared.domain.model.Project
import com.lorlenor.shared.domain.model.ProjectTimelineEntry
import com.lorlenor.shared.domain.model.Yarn
import com.lorlenor.shared.domain.model.YarnWeight
import java.util.Locale

/**
 * Ready-to-post share texts (小红书 notes, 闲鱼 listings) built from an item's own fields. Blank
 * fields leave their line out.
 */
object ShareTemplates {

    /**
     * The brand is added as a hashtag only when present. The fixed tags come first and duplicates
     * are removed.
     */
    fun xiaohongshuYarn(yarn: Yarn): String = lines(
        "🧶 ${yarnTitle(yarn)}",
        yarnSpecLines(yarn),
        yarn.notes?.trim()?.takeIf { it.isNotEmpty() },
        "",
        tags("毛线", "织毛线", "毛线分享", yarn.brand),
    )

    /**
     * Has no hashtag line. Price and storage lines appear only when those fields are set.
     */
    fun xianyuPosterText(yarn: Yarn): String = lines(
        yarnTitle(yarn),
        yarnSpecLines(yarn),
        yarn.price?.let { "参考价：${num(it)} 元/50g" },
        yarn.storageLocation?.takeIf { it.isNotBlank() }?.let { "存放：$it" },
    )

    /**
     * A blank `condition` drops its line entirely instead of printing an empty label.
     */
    fun xianyuYarn(yarn: Yarn, condition: String): String = lines(
        "出 ${yarnTitle(yarn)}",
        condition.trim().takeIf { it.isNotEmpty() }?.let { "成色：$it" },
        yarnSpecLines(yarn),
        yarn.price?.let { "入手价：${num(it)} 元/50g" },
        yarn.notes?.trim()?.takeIf { it.isNotEmpty() },
        "",
        tags("毛线", "闲置毛线", yarn.brand),
    )

    fun xiaohongshuPattern(pattern: Pattern): String = lines(
        "📖 ${pattern.title}",
        pattern.designer?.takeIf { it.isNotBlank() }?.let { "设计师：$it" },
        pattern.style?.takeIf { it.isNotBlank() }?.let { "款式：$it" },
        pattern.season?.let { "季节：${it.labelZh()}" },
        pattern.difficulty?.let { "难度：${it.labelZh()}" },
        pattern.gaugeText?.takeIf { it.isNotBlank() }?.let { "密度：$it" },
        pattern.stitchTags?.takeIf { it.isNotBlank() }?.let { "针法：$it" },
        if (pattern.knittedBefore) "已织过 ✅" else null,
        "",
        tags("编织图解", "棒针", pattern.style),
    )

    /**
     * The progress suffix is added to the status line only when a percent is set. Each yarn's
     * grams come from `project.yarnUsedGrams` by yarn id, so a yarn with no entry is shown without
     * grams. Stars are capped at five and left out when 0 or below: 7 prints five stars.
     */
    fun xiaohongshuProject(
        project: Project,
        pattern: Pattern?,
        yarns: List<Yarn>,
        latest: ProjectTimelineEntry?,
    ): String = lines(
        "🧶 ${project.name}",
        "状态：${project.status.labelZh()}" + (project.progressPercent?.let { " · 进度 $it%" } ?: ""),
        pattern?.let { "图解：${it.title}" + (it.designer?.takeIf { d -> d.isNotBlank() }?.let { d -> "（$d）" } ?: "") },
        yarns.takeIf { it.isNotEmpty() }?.let { list ->
            "用线：" + list.joinToString("；") { y ->
                yarnTitle(y) + (project.yarnUsedGrams[y.id]?.let { g -> " ${num(g)}g" } ?: "")
            }
        },
        project.needleMm?.let { "针号：${num(it)}mm" },
        project.selectedSizeLabel?.takeIf { it.isNotBlank() }?.let { "尺码：$it" },
        project.satisfactionStars?.takeIf { it > 0 }?.let { "满意度：" + "★".repeat(it.coerceAtMost(5)) },
        latest?.note?.trim()?.takeIf { it.isNotEmpty() }?.let { "最近进展：$it" },
        "",
        tags("织毛线", "编织日常", pattern?.style),
    )

    /**
     * Each nullable statistic is its own line and is dropped when null. The count line always
     * appears, even at 0.
     */
    fun xiaohongshuKnitReport(
        periodLabel: String,
        projectCount: Int,
        topCategoriesLine: String,
        yarnUsedGrams: Double?,
        topColor: String?,
        longestProjectLine: String?,
        avgSatisfaction: Double?,
    ): String = lines(
        "🧶 我的${periodLabel}编织报告",
        "完成作品：$projectCount 件",
        topCategoriesLine.takeIf { it.isNotBlank() }?.let { "分类：$it" },
        yarnUsedGrams?.let { "用线：${num(it)} g" },
        topColor?.let { "最爱颜色：$it" },
        longestProjectLine?.let { "最久的作品：$it" },
        avgSatisfaction?.let { "平均满意度：${num(it)} 星" },
        "",
        tags("编织报告", "织毛线"),
    )

    /**
     * Only the count line always appears. Each nullable total or label is dropped when null.
     */
    fun xiaohongshuYarnInboundReport(
        periodLabel: String,
        yarnCount: Int,
        totalGrams: Double?,
        topFiber: String?,
        topColor: String?,
        highestPriceYarn: String?,
    ): String = lines(
        "🧶 我的${periodLabel}囤线报告",
        "入库毛线：$yarnCount 团",
        totalGrams?.let { "总重：${num(it)} g" },
        topFiber?.let { "最多成分：$it" },
        topColor?.let { "最多颜色：$it" },
        highestPriceYarn?.let { "最贵的一款：$it" },
        "",
        tags("囤线", "毛线"),
    )

    /**
     * Brand and colour are left out when blank. The name is always included, trimmed.
     */
    private fun yarnTitle(yarn: Yarn): String =
        listOfNotNull(yarn.brand?.trim()?.takeIf { it.isNotEmpty() }, yarn.name.trim(), yarn.colorName.trim().takeIf { it.isNotEmpty() })
            .joinToString(" ")

    /**
     * The weight class is shown unless it is `Other`, in which case the Nm value is used.
     * Remaining grams are preferred over total grams. Rows are added to the gauge only when
     * stitches are set. `ifBlank` returns null when no line applies, so the caller drops it
     * instead of printing an empty line.
     */
    private fun yarnSpecLines(yarn: Yarn): String? = lines(
        yarn.weight.takeIf { it != YarnWeight.Other }?.let { "粗细：${it.name}" }
            ?: yarn.nmValue?.let { "支数：Nm ${num(it)}" },
        formatFiberDisplay(yarn.fiber).takeIf { it.isNotBlank() && it != "—" }?.let { "成分：$it" },
        (yarn.remainingGrams ?: yarn.totalGrams)?.let { "重量：${num(it)} g" },
        yarn.gaugeNeedleMm?.let { "建议针号：${num(it)}mm" },
        yarn.gaugeStitches?.let { st -> "密度：${num(st)} 针" + (yarn.gaugeRows?.let { " × ${num(it)} 行" } ?: "") + " / 10cm" },
    ).ifBlank { null }

    /**
     * Words are trimmed before `distinct`, so ("毛线", " 毛线 ", null) gives just "#毛线". Blank words
     * are dropped.
     */
    private fun tags(vararg words: String?): String =
        words.mapNotNull { it?.trim()?.takeIf { w -> w.isNotEmpty() } }.distinct().joinToString(" ") { "#$it" }

    /**
     * The final `trim` removes the trailing newline left when the last parts are "". For example,
     * ("A", null, "", "") joins to "A\n\n" and returns "A".
     */
    private fun lines(vararg parts: String?): String =
        parts.filterNotNull().joinToString("\n").trim()

    /**
     * Whole values print without decimals, so 50.0 gives "50". Other values get one decimal with a
     * '.' separator in every locale, so 3.14 gives "3.1". The infinity check keeps `toLong` from
     * getting an infinite value.
     */
    private fun num(v: Double): String =
        if (v == Math.floor(v) && !v.isInfinite()) v.toLong().toString() else String.format(Locale.ROOT, "%.1f", v)
}
