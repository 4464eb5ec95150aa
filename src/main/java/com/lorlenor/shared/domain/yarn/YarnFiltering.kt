/*
 * Filters and sorts yarn lists, and checks patterns against a library filter. Each matchesFilter
 * ANDs its per-field checks, and a blank string or null in the filter accepts everything for that
 * field. applyYarnFilter runs the per-item test only when some criterion is set, then always
 * passes the result to sortYarns.
 */
package com.lorlenor.shared.domain.yarn

import com.lorlenor.shared.data.mapper.decodeFiberParts
import com.lorlenor.shared.data.mapper.formatFiberDisplay
import com.lorlenor.shared.domain.model.Pattern
import com.lorlenor.shared.domain.model.PatternFilter
import com.lorlenor.shared.domain.model.ThicknessMode
import com.lorlenor.shared.domain.model.Yarn
import com.lorlenor.shared.domain.model.YarnColorPalette
import com.lorlenor.shared.domain.model.YarnFilter
import com.lorlenor.shared.domain.model.YarnSort
import com.lorlenor.shared.domain.model.YarnWeightSpecs

/** 单条毛线是否满足筛选 */
fun Yarn.matchesFilter(filter: YarnFilter): Boolean {
    val colorMatch = filter.colorName.isBlank() || colorName.equals(filter.colorName, ignoreCase = true)
    // 成分匹配：任一解析出的 FiberPart.type 与所选成分相同（忽略大小写），
    // 或原始成分文本包含所选成分（兼容老数据/纯文本）
    val fiberMatch = filter.fiberType.isBlank() ||
        decodeFiberParts(fiber).any { it.type.equals(filter.fiberType, ignoreCase = true) } ||
        fiber.contains(filter.fiberType, ignoreCase = true)
    val thicknessMatch = when (filter.thicknessMode) {
        ThicknessMode.Weight -> filter.weight == null || weight == filter.weight
        ThicknessMode.Nm -> {
            // When both sides have an Nm value, the yarn matches if the values differ by less than
            // 0.01 or fall in the same weight class (8.0 vs 8.005 matches). A yarn without Nm
            // matches on its weight class instead. A filter without Nm behaves like Weight mode.
            filter.nmValue?.let { targetNm ->
                nmValue?.let { yarnNm ->
                    if (kotlin.math.abs(yarnNm - targetNm) < 0.01) return@let true
                    YarnWeightSpecs.weightFromNm(yarnNm) == YarnWeightSpecs.weightFromNm(targetNm)
                } ?: (filter.weight == null || weight == filter.weight ||
                    weight == YarnWeightSpecs.weightFromNm(targetNm))
            } ?: (filter.weight == null || weight == filter.weight)
        }
    }
    val locationMatch = filter.storageLocation.isBlank() || storageLocation.equals(filter.storageLocation, ignoreCase = true)
    val brandMatch = filter.brand.isBlank() || brand.equals(filter.brand, ignoreCase = true)
    val channelMatch = filter.purchaseChannel.isBlank() || purchaseChannel.equals(filter.purchaseChannel, ignoreCase = true)
    val colorFamilyMatch = filter.colorFamilyOrder == null ||
        YarnColorPalette.familyOrderOf(colorName) == filter.colorFamilyOrder
    return colorMatch &&
        fiberMatch &&
        thicknessMatch &&
        locationMatch &&
        brandMatch &&
        channelMatch &&
        colorFamilyMatch
}

/**
 * 对毛线列表按筛选条件过滤并排序。
 * 排序在过滤之后执行（空筛选时跳过过滤）。
 */
fun List<Yarn>.applyYarnFilter(filter: YarnFilter): List<Yarn> {
    // thicknessMode and sort are not checked here, so changing only those skips filtering. Since
    // every field is then empty, matchesFilter would accept each yarn anyway.
    val hasSearch = filter.colorName.isNotBlank() ||
        filter.fiberType.isNotBlank() ||
        filter.weight != null ||
        filter.nmValue != null ||
        filter.storageLocation.isNotBlank() ||
        filter.brand.isNotBlank() ||
        filter.purchaseChannel.isNotBlank() ||
        filter.colorFamilyOrder != null

    val filtered = if (hasSearch) filter { it.matchesFilter(filter) } else this
    return sortYarns(filtered, filter.sort)
}

fun sortYarns(yarns: List<Yarn>, sort: YarnSort?): List<Yarn> = when (sort) {
    // 色系分组：先按色系顺序升序，同色系内再按色名排序，最后按毛线名称排序
    YarnSort.ColorFamily -> yarns.sortedWith(
        compareBy<Yarn> { YarnColorPalette.familyOrderOf(it.colorName) }
            .thenBy { it.colorName }
            .thenBy { it.name }
    )
    // Missing grams become -1.0, so in descending order those yarns come after every non-negative
    // amount.
    YarnSort.Grams -> yarns.sortedByDescending { it.totalGrams ?: -1.0 }
    YarnSort.Fiber -> yarns.sortedBy { formatFiberDisplay(it.fiber) }
    YarnSort.Thickness -> yarns.sortedWith(
        compareBy<Yarn> { it.weight.ordinal }.thenByDescending { it.nmValue ?: -1.0 }
    )
    // As with grams, yarns without a price sort last.
    YarnSort.Price -> yarns.sortedByDescending { it.price ?: -1.0 }
    // With no sort, the input comes back unchanged; it is the same list when filtering was skipped
    // too.
    null -> yarns
}

/** 单条作品是否满足作品库筛选 */
fun Pattern.matchesFilter(filter: PatternFilter): Boolean {
    val seasonMatch = filter.season == null || season == filter.season
    val difficultyMatch = filter.difficulty == null || difficulty == filter.difficulty
    val knittedBeforeMatch = filter.knittedBefore == null || knittedBefore == filter.knittedBefore
    val styleMatch = filter.style.isBlank() || style.equals(filter.style, ignoreCase = true)
    val designerMatch = filter.designer.isBlank() || designer.equals(filter.designer, ignoreCase = true)
    // Tags are split on the ASCII comma, the full-width comma and the enumeration comma, then
    // trimmed. Null tags produce one empty token, which never equals a non-blank tag.
    val colorMatch = filter.colorTag.isBlank() || colorTags.orEmpty()
        .split(",", "，", "、")
        .map { it.trim() }
        .any { it.equals(filter.colorTag, ignoreCase = true) }
    // 成分筛选：按作品的毛线材料判断
    val fiberMatch = filter.fiberType.isBlank() || hasYarnMaterial(filter.fiberType)
    // Audience is a collection, so any pattern whose audience contains the selected value passes.
    val audienceMatch = filter.audience == null || this.audience.contains(filter.audience)
    return seasonMatch &&
        difficultyMatch &&
        knittedBeforeMatch &&
        styleMatch &&
        designerMatch &&
        colorMatch &&
        fiberMatch &&
        audienceMatch
}
