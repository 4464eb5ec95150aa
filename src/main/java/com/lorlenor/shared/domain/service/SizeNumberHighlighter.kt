/*
 * Finds where a selected garment size appears in OCR'd pattern text and returns highlight
 * rectangles for it. findHighlights groups the tokens into visual lines. It takes the size's
 * column position and the number of sizes either from a page layout, given or detected, or from
 * the position of the selected label in the label list. It then collects hits from several
 * scanners into one set and filters them. The scanners look for the size label, for numbers in
 * "15（16，17）" or "1/2/3" groups, for numbers on instruction, measurement and yarn lines.
 * splitEmbeddedNumberTokens underlies every number lookup by splitting mixed tokens into
 * per-number sub-tokens with estimated horizontal bounds.
 */
package com.lorlenor.shared.domain.service

import com.lorlenor.shared.domain.model.PatternSizeEntry

/**
 * 从 OCR token 中定位指定尺码对应的数字与尺码标签位置。
 */
object SizeNumberHighlighter {

    /**
     * Rank used to sort known sizes. Lookups trim and upper-case first, and "XXL" and "2XL" rank
     * as different sizes.
     */
    private val sizeOrder = listOf("XXS", "XS", "S", "M", "L", "XL", "XXL", "2XL", "3XL", "4XL", "5XL")

    /** 去重（忽略大小写）后按尺码顺序排列的 label 列表 */
    fun orderedLabels(entries: List<PatternSizeEntry>): List<String> {
        // Trims labels, drops blanks and keeps the first spelling of each case-insensitive
        // duplicate before sorting, e.g. ["m ", "S", "s", "Custom"] becomes ["S", "m", "Custom"].
        return entries.map { it.label.trim() }
            .filter { it.isNotBlank() }
            .distinctBy { it.uppercase() }
            .sortedWith(compareBy({ sizeOrderIndex(it) }, { it.uppercase() }))
    }

    fun sizeOrderIndex(label: String): Int {
        val u = label.trim().uppercase()
        val idx = sizeOrder.indexOf(u)
        // Unknown labels get 1000 plus a 15-bit hash, so they sort after every listed size. Their
        // order among themselves follows the hash, and two of them can share an index;
        // orderedLabels then breaks the tie alphabetically.
        return if (idx >= 0) idx else 1000 + (u.hashCode() and 0x7FFF)
    }

    /** 某尺码标签在 measurements 里对应的主数字值（去重，保持出现次序） */
    fun valuesForLabel(entries: List<PatternSizeEntry>, label: String): List<String> =
        entries.filter { it.label.trim().uppercase() == label.trim().uppercase() }
            .mapNotNull { extractPrimaryNumber(it.value) }
            .distinct()

    /** 按 [SizeHighlightContext] 中的尺码、选中尺码、测量值与排除值查找高亮 */
    fun findHighlights(
        tokens: List<OcrToken>,
        context: SizeHighlightContext,
        pageLayout: SizePageLayout? = null,
    ): List<SizeHighlightRect> = findHighlights(
        tokens = tokens,
        sizeLabels = context.sizeLabels,
        selectedLabel = context.selectedLabel,
        measuresForSelected = context.measuresForSelected,
        excludeValues = context.excludeValues,
        pageLayout = pageLayout,
    )

    /**
     * @param sizeLabels 全部尺码（无版式时用于确定列序号与 sizeCount）
     * @param selectedLabel 当前选中尺寸；为空时返回空，无版式且不在列表中时也返回空
     */
    fun findHighlights(
        tokens: List<OcrToken>,
        sizeLabels: List<String>,
        selectedLabel: String,
        measuresForSelected: List<SizeHighlightContext.MeasureValue> = emptyList(),
        excludeValues: Set<String> = emptySet(),
        pageLayout: SizePageLayout? = null,
    ): List<SizeHighlightRect> {
        // With no tokens or no selected size, nothing is highlighted, not even the label.
        if (tokens.isEmpty() || selectedLabel.isBlank()) return emptyList()

        val lines = clusterLines(tokens)
        // An explicit layout overrides detection, and detection runs on the clustered lines.
        val layout = pageLayout ?: SizeLayoutDetector.detectFromLines(lines, selectedLabel, sizeLabels)
        val sizeIndex: Int
        val sizeCount: Int
        if (layout != null) {
            sizeIndex = layout.columnIndex
            sizeCount = layout.sizeCount
        } else {
            // Without a layout, the column is the case-insensitive position of the selected label
            // in sizeLabels. An unknown label returns nothing at all.
            val idx = sizeLabels.indexOfFirst { it.equals(selectedLabel, ignoreCase = true) }
            if (idx < 0) return emptyList()
            sizeIndex = idx
            sizeCount = sizeLabels.size
        }

        // Measurement values of the selected size. They let excluded or one-character values
        // survive the final filters and gate the yarn-line fallback.
        val allowed = measuresForSelected.map { it.value }.toSet()
        val out = mutableSetOf<SizeHighlightRect>()

        // With a layout, the line-wide group scans and instruction scan are skipped, so only the
        // label, measurement and yarn searches contribute.
        val chartPageTargeted = layout != null
        if (!chartPageTargeted) {
            for (line in lines) {
                out += findParenGroups(line, sizeCount, sizeIndex, allowFewerNumbers = true)
                out += findSlashGroups(line, sizeCount, sizeIndex, allowFewerNumbers = true)
            }
            out += findInstructionHighlights(lines, sizeCount, sizeIndex)
        }

        out += findSizeLabelHighlight(tokens, lines, selectedLabel)

        // Measurement-context and yarn-quantity searches run the same way whether or not a layout
        // was found.
        if (chartPageTargeted) {
            out += findMeasureContextHighlights(lines, measuresForSelected)
            out += findYarnQuantityHighlights(lines, sizeCount, sizeIndex, allowed)
        } else {
            out += findMeasureContextHighlights(lines, measuresForSelected)
            out += findYarnQuantityHighlights(lines, sizeCount, sizeIndex, allowed)
        }

        // Excluded values survive when they are also allowed measurements. After that,
        // one-character texts are dropped unless they are allowed or are the selected label.
        return out
            .filter { !excludeValues.contains(it.text) || allowed.contains(it.text) }
            .filterNot { it.text != selectedLabel.trim() && it.text.isSpuriousPartialNumber(allowed, excludeValues) }
            .toList()
    }

    fun clusterLinesPublic(tokens: List<OcrToken>): List<List<OcrToken>> = clusterLines(tokens)

    /** 不在允许值中、且未被排除的单个字符视为误识别的残片 */
    private fun String.isSpuriousPartialNumber(allowed: Set<String>, excluded: Set<String>): Boolean {
        if (allowed.contains(this)) return false
        if (length >= 2) return false
        return length == 1 && !excluded.contains(this)
    }

    /**
     * Prefers lines that look like a size header: the label occurs exactly once and at least one
     * other 1–3 letter word sits beside it, as in "S M L". One rect is added per such line.
     * Failing that, it falls back to the first matching token anywhere.
     */
    private fun findSizeLabelHighlight(
        tokens: List<OcrToken>,
        lines: List<List<OcrToken>>,
        selectedLabel: String,
    ): List<SizeHighlightRect> {
        val label = selectedLabel.trim()
        if (label.isBlank()) return emptyList()
        val out = mutableListOf<SizeHighlightRect>()
        for (line in lines) {
            val labelHits = line.count { tokenMatchesLabel(it.text, label) }
            val otherLabels = line.count { tok ->
                val t = tok.text.trim()
                t.length in 1..3 && t.matches(Regex("[A-Za-z]{1,3}")) && !tokenMatchesLabel(t, label)
            }
            if (labelHits == 1 && otherLabels >= 1) {
                line.firstOrNull { tokenMatchesLabel(it.text, label) }?.let {
                    out += SizeHighlightRect(it.left, it.top, it.right, it.bottom, label)
                }
            }
        }
        if (out.isNotEmpty()) return out
        return tokens.filter { tokenMatchesLabel(it.text, label) }
            .take(1)
            .map { SizeHighlightRect(it.left, it.top, it.right, it.bottom, label) }
    }

    /** 同行或上一行含对应测量词时，描边该行中与测量值相同的数字 */
    private fun findMeasureContextHighlights(
        lines: List<List<OcrToken>>,
        measures: List<SizeHighlightContext.MeasureValue>,
    ): List<SizeHighlightRect> {
        // For each (measure, value) pair, a line qualifies when it or the line above contains one
        // of the measure's keywords. Only the first token whose primary number equals the value as
        // text is outlined, so "45.0" does not match "45".
        if (measures.isEmpty()) return emptyList()
        val out = mutableListOf<SizeHighlightRect>()
        for ((measure, value) in measures) {
            val keywords = measureKeywords(measure)
            for (i in lines.indices) {
                val line = lines[i]
                val lineText = line.joinToString("") { it.text }
                // The previous line's text is appended with no separator, so a keyword can also
                // match across the joint of the two lines.
                val nearby = lineText + (if (i > 0) lines[i - 1].joinToString("") { it.text } else "")
                if (keywords.none { nearby.contains(it) }) continue
                val hit = line.firstOrNull { extractPrimaryNumber(it.text) == value } ?: continue
                out += SizeHighlightRect(hit.left, hit.top, hit.right, hit.bottom, value)
            }
        }
        return out
    }

    /** 线材/用量行：括号或斜杠里每尺寸一个数时，按 sizeIndex 取对应数字 */
    private fun findYarnQuantityHighlights(
        lines: List<List<OcrToken>>,
        sizeCount: Int,
        sizeIndex: Int,
        allowedValues: Set<String>,
    ): List<SizeHighlightRect> {
        // Needs at least two sizes, because a single value cannot be picked by column.
        if (sizeIndex < 0 || sizeCount < 2) return emptyList()
        val yarnHints = listOf("线材", "用量", "用线", "团", "球", "g", "克")
        val out = mutableListOf<SizeHighlightRect>()
        for (i in lines.indices) {
            val line = lines[i]
            val lineText = line.joinToString("") { it.text }
            val nearby = lineText + (if (i > 0) lines[i - 1].joinToString("") { it.text } else "")
            // Matching ignores case, so the hint "g" fires on any g or G in either line.
            if (yarnHints.none { nearby.contains(it, ignoreCase = true) }) continue
            out += findParenGroups(line, sizeCount, sizeIndex)
            out += findSlashGroups(line, sizeCount, sizeIndex)
            // Positional fallback: if the line has at least sizeCount numbers, the sizeIndex-th
            // number is taken.
            val nums = expandNumberTokens(line)
            if (nums.size < sizeCount || sizeIndex < 0 || sizeIndex >= nums.size) continue
            val (value, token) = nums[sizeIndex]
            // The fallback is dropped only when some allowed value is at most two characters long
            // and this value is not allowed. With allowed {"3","120"}, "50" is skipped; with
            // {"120"}, it is kept.
            if (allowedValues.isNotEmpty() && value !in allowedValues && allowedValues.any { it.length <= 2 }) continue
            out += SizeHighlightRect(token.left, token.top, token.right, token.bottom, value)
        }
        return out
    }

    /** 含起针/长尾/共/重复/针/行等指示词的行 */
    private fun findInstructionHighlights(
        lines: List<List<OcrToken>>,
        sizeCount: Int,
        sizeIndex: Int,
    ): List<SizeHighlightRect> {
        // Standalone numbers here are not picked by column. Every number of two or more characters
        // next to an instruction word is highlighted.
        if (sizeIndex < 0) return emptyList()
        val keywords = listOf("起针", "长尾", "共", "重复", "针", "行")
        val out = mutableListOf<SizeHighlightRect>()
        for (line in lines) {
            val lineText = line.joinToString("") { it.text }
            if (keywords.none { lineText.contains(it) }) continue
            out += findParenGroups(line, sizeCount, sizeIndex, allowFewerNumbers = true)
            out += findSlashGroups(line, sizeCount, sizeIndex, allowFewerNumbers = true)
            for ((value, token) in expandNumberTokens(line)) {
                if (value.length < 2) continue
                // The context comes from the first occurrence of the value in the line text. A
                // repeated number is therefore judged by its first position. For example, in "起针
                // 120 针" the 8 characters before "120" contain 起针, so it is kept.
                val idx = lineText.indexOf(value)
                if (idx < 0) continue
                val before = lineText.substring(maxOf(0, idx - 8), idx)
                val after = lineText.substring(idx + value.length, minOf(lineText.length, idx + value.length + 4))
                if (keywords.any { before.contains(it) } || after.contains("针") || after.contains("行")) {
                    out += SizeHighlightRect(token.left, token.top, token.right, token.bottom, value)
                }
            }
        }
        return out
    }

    /**
     * Returns the measure itself plus synonyms from the first rule that matches. 袖窿 is tested
     * before the generic 袖 rule, so "袖长" yields ["袖长", "袖子"]. A blank measure yields no keywords
     * and matches no line.
     */
    private fun measureKeywords(measure: String): List<String> {
        val m = measure.trim()
        if (m.isBlank()) return emptyList()
        val variants = when {
            m.contains("胸") -> listOf("胸宽", "胸围", "半胸围", "胸部", "成品胸")
            m.contains("衣长") || m.contains("腋下") || m.contains("长度") -> listOf("衣长", "腋下衣长", "后衣长", "全长", "身长", "腋下")
            m.contains("袖窿") -> listOf("袖窿", "袖窿深", "袖窝", "夹圈")
            m.contains("肩") -> listOf("肩宽", "小肩")
            m.contains("袖") && !m.contains("袖窿") -> listOf("袖长", "袖子")
            m.contains("领") -> listOf("领围", "领口")
            m.contains("线") || m.contains("团") || m.contains("用量") -> listOf("线材", "用量", "用线", "团", "球", "克", "g")
            else -> emptyList()
        }
        return (listOf(m) + variants).distinct().filter { it.isNotBlank() }
    }

    private fun tokenMatchesLabel(tokenText: String, label: String): Boolean {
        // Trailing dots are removed, so "M." matches "M"; otherwise it is a case-insensitive exact
        // match.
        val t = tokenText.trim().trimEnd('.')
        val l = label.trim()
        if (t.equals(l, ignoreCase = true)) return true
        return false
    }

    /** 形如 15（16，17）：括号前一个数 + 括号内其余尺寸的数，按 sizeIndex 取对应数字 */
    private fun findParenGroups(
        line: List<OcrToken>,
        sizeCount: Int,
        sizeIndex: Int,
        allowFewerNumbers: Boolean = false,
    ): List<SizeHighlightRect> {
        // The pattern accepts ASCII or full-width brackets and the separators , ， 、 / ／ · ・. For
        // "15(16,17)", fronts is [15, 16, 17], and sizeIndex 1 targets "16".
        if (sizeCount < 2 && !allowFewerNumbers) return emptyList()
        val text = line.joinToString("") { it.text }
        val numTokens = expandNumberTokens(line)
        val pattern = Regex(
            """(\d+)\s*[（(]\s*((?:\d+\s*[,，、/／·・]\s*)*\d+)\s*[）)]""",
        )
        val out = mutableListOf<SizeHighlightRect>()
        for (m in pattern.findAll(text)) {
            val fronts = buildList {
                add(m.groupValues[1])
                addAll(Regex("""\d+""").findAll(m.groupValues[2]).map { it.value })
            }
            // Groups with too few numbers for the selected column are skipped. Without
            // allowFewerNumbers the group must have exactly sizeCount numbers; with it, at least
            // two.
            if (sizeIndex !in fronts.indices) continue
            if (!allowFewerNumbers && fronts.size != sizeCount) continue
            if (allowFewerNumbers && fronts.size < 2) continue
            val picked = pickNthNumberToken(numTokens, fronts, sizeIndex)
            if (picked != null) {
                out += picked
                continue
            }
            // If the numbers cannot be found as a consecutive token run, the first number token
            // with the target's text is used instead.
            val target = fronts[sizeIndex]
            val token = numTokens.firstOrNull { it.first == target }?.second ?: continue
            out += SizeHighlightRect(token.left, token.top, token.right, token.bottom, target)
        }
        return out
    }

    /** 形如 1/2/2/3/4/5：按 sizeIndex 取第 N 个数 */
    private fun findSlashGroups(
        line: List<OcrToken>,
        sizeCount: Int,
        sizeIndex: Int,
        allowFewerNumbers: Boolean = false,
    ): List<SizeHighlightRect> {
        if (sizeCount < 2 && !allowFewerNumbers) return emptyList()
        val text = line.joinToString("") { it.text }
        val numTokens = expandNumberTokens(line)
        // With a fixed count the regex takes exactly sizeCount numbers per match. With sizeCount
        // 3, "1/2/3/4/5/6" yields "1/2/3" and "4/5/6". Digits only, so "1.5/2" matches "5/2".
        val pattern = if (allowFewerNumbers) {
            Regex("""(\d+(?:\s*[/／·・]\s*\d+)+)""")
        } else {
            Regex("""(\d+(?:\s*[/／·・]\s*\d+){${sizeCount - 1}})""")
        }
        val out = mutableListOf<SizeHighlightRect>()
        for (m in pattern.findAll(text)) {
            val parts = Regex("""\d+""").findAll(m.value).map { it.value }.toList()
            if (sizeIndex !in parts.indices) continue
            if (!allowFewerNumbers && parts.size != sizeCount) continue
            pickNthNumberToken(numTokens, parts, sizeIndex)?.let { out += it }
        }
        return out
    }

    private fun expandNumberTokens(line: List<OcrToken>): List<Pair<String, OcrToken>> =
        splitEmbeddedNumberTokens(line)

    /**
     * Slides a window over the number tokens to find the first run whose texts equal parts in
     * order, then returns that run's sizeIndex-th token. Callers pass sizeIndex within parts, and
     * the window fits the list, so the index stays in bounds.
     */
    private fun pickNthNumberToken(
        numTokens: List<Pair<String, OcrToken>>,
        parts: List<String>,
        sizeIndex: Int,
    ): SizeHighlightRect? {
        var start = 0
        outer@ while (start < numTokens.size) {
            if (start + parts.size > numTokens.size) break
            for (i in parts.indices) {
                if (numTokens[start + i].first != parts[i]) { start++; continue@outer }
            }
            val token = numTokens[start + sizeIndex].second
            return SizeHighlightRect(token.left, token.top, token.right, token.bottom, parts[sizeIndex])
        }
        return null
    }

    /** 将 token 按 Y 聚类成行（中心 Y 距离不超过 0.7 倍 token 高度视为同行），每行内按 X 升序。 */
    private fun clusterLines(tokens: List<OcrToken>): List<List<OcrToken>> {
        if (tokens.isEmpty()) return emptyList()
        // Tokens are sorted by centre Y, and each one is compared with the centre of the line's
        // first token, which is not updated as tokens join. The tolerance is 0.7 times the current
        // token's height. With yRef 100 and height 20, a centre of 112 joins the line and 115
        // starts a new one.
        val sorted = tokens.sortedWith(compareBy({ (it.top + it.bottom) / 2f }, { it.left }))
        val lines = mutableListOf<MutableList<OcrToken>>()
        var current = mutableListOf(sorted.first())
        var yRef = (sorted.first().top + sorted.first().bottom) / 2f
        for (i in 1 until sorted.size) {
            val t = sorted[i]
            val y = (t.top + t.bottom) / 2f
            // The floor keeps a zero-height token from needing an exact centre match.
            val h = (t.bottom - t.top).coerceAtLeast(0.01f)
            if (kotlin.math.abs(y - yRef) <= h * 0.7f) {
                current.add(t)
            } else {
                lines.add(current.sortedBy { it.left }.toMutableList())
                current = mutableListOf(t)
                yRef = y
            }
        }
        lines.add(current.sortedBy { it.left }.toMutableList())
        return lines
    }

    /**
     * First integer or decimal run, e.g. "约45.5cm" gives "45.5" and "1,200" gives "1"; returns
     * null when there is no digit.
     */
    fun extractPrimaryNumber(raw: String): String? =
        Regex("""\d+(?:\.\d+)?""").find(raw)?.value

}


private val embeddedNumberRegex = Regex("""\d+(?:\.\d+)?""")

/**
 * Blank and number-free tokens are dropped. A token whose trimmed text is exactly one number is
 * passed through unchanged. Otherwise each number gets a new token with the same top and bottom
 * and an estimated X range. Output follows token order, then match order.
 */
fun splitEmbeddedNumberTokens(tokens: List<OcrToken>): List<Pair<String, OcrToken>> {
    val out = mutableListOf<Pair<String, OcrToken>>()
    for (t in tokens) {
        val raw = t.text
        if (raw.isBlank()) continue

        val matches = embeddedNumberRegex.findAll(raw).toList()
        if (matches.isEmpty()) continue

        if (matches.size == 1 && matches[0].value == raw.trim()) {
            out += matches[0].value to t
            continue
        }

        // Estimate each number's horizontal extent from the visual width of the characters around it.
        val charWeights = FloatArray(raw.length) { i -> visualCharWeight(raw[i]) }
        val totalW = charWeights.sum().coerceAtLeast(0.001f)
        val span = (t.right - t.left).coerceAtLeast(0.001f)
        // prefix[i] holds the summed weight of the first i characters.
        val prefix = FloatArray(raw.length + 1)
        for (i in charWeights.indices) {
            prefix[i + 1] = prefix[i] + charWeights[i]
        }

        for (m in matches) {
            val startFrac = prefix[m.range.first] / totalW
            val endFrac = prefix[m.range.last + 1] / totalW
            // Inset on each side of 4% of the number's width fraction, capped at 0.002 of the
            // span. For "约45g" spanning 0–100, weights are 2, 1, 1 and 1.05 (total 5.05). "45"
            // covers 0.396–0.792, the pad is 0.002, and the result is about 39.8–79.0.
            val pad = ((endFrac - startFrac) * 0.04f).coerceAtMost(0.002f)
            val left = t.left + (startFrac + pad) * span
            val right = (t.left + (endFrac - pad) * span)
                .coerceAtMost(t.right)
                .coerceAtLeast(left + 0.002f)
            out += m.value to OcrToken(
                text = m.value,
                left = left,
                top = t.top,
                right = right,
                bottom = t.bottom,
            )
        }
    }
    return out
}

/**
 * Relative glyph widths used to place numbers inside a token. Rules apply in order, so full-width
 * brackets and commas get the bracket or punctuation weight rather than 1.8.
 */
private fun visualCharWeight(c: Char): Float = when {
    c.isDigit() -> 1.0f
    c in 'A'..'Z' || c in 'a'..'z' -> 1.05f
    c == ' ' || c == '\t' -> 0.4f
    "()（）[]【】{}<>《》".contains(c) -> 0.55f
    ",，.。:：;；/／·・-_—~".contains(c) -> 0.5f
    // CJK symbols, kana and unified ideographs up to U+9FFF, plus compatibility ideographs, count
    // as double width.
    c in '\u3000'..'\u9FFF' || c in '\uF900'..'\uFAFF' -> 2.0f
    c in '\uFF00'..'\uFFEF' -> 1.8f
    else -> 1.0f
}
