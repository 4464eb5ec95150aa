package com.lorlenor.app.ui.pattern

import com.lorlenor.shared.domain.model.YarnColorPalette

/** 将解析得到的风格字符串归一到预设名（精确或包含匹配），否则截取前 24 个字符 */
internal fun normalizeParsedStyle(raw: String): String {
    val t = raw.trim()
    if (t.isEmpty()) return ""
    // The first preset in list order that matches wins, so list order settles overlapping names.
    PatternStylePresets.ALL.forEach { s ->
        if (t == s || t.contains(s)) return s
    }
    return t.take(24)
}

/** 将解析得到的颜色名尽量映射到色库中文名，否则截取原文前 12 个字符；去重后最多保留 6 个 */
internal fun normalizeParsedColors(raw: List<String>): List<String> {
    val names = raw.map { it.trim() }.filter { it.isNotEmpty() }
    // An exact name beats a two-way substring match.
    val mapped = names.map { n ->
        YarnColorPalette.findByName(n)?.nameZh
            ?: YarnColorPalette.ALL.firstOrNull { c -> n.contains(c.nameZh) || c.nameZh.contains(n) }?.nameZh
            ?: n.take(12)
    }.distinct().take(6)
    return mapped
}
