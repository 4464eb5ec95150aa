/*
 * Maps size-highlight hits onto OCR token boxes of one page and returns one rectangle per located
 * hit. locateOnPage groups the tokens into rows once with clusterLines and then calls locateHit
 * for each hit on the page. locateHit collects tokens whose text, or extracted number, equals the
 * hit. pickBestCandidate then scores those tokens by width, by exact text, and by context keywords
 * from expandContextKeywords found on nearby rows. The final rectangles are filtered by excluded
 * values and deduplicated.
 */
package com.lorlenor.shared.domain.service

import kotlin.math.abs

/**
 * 将命中的尺码数值与 OCR Token 坐标对齐：
 * - 1–3 个字母的锚点（如 L、cm）：直接按文本匹配 Token
 * - 数字：按主数值匹配，含嵌在长串中的数字（见 splitEmbeddedNumberTokens）
 * - 同一数值多处命中时，按上下文关键词与排版关系选用
 */
object SizeHighlightLocator {

    fun locateOnPage(
        hits: List<SizeHighlightHit>,
        pageIndex: Int,
        tokens: List<OcrToken>,
        excludeValues: Set<String> = emptySet(),
        measuresForSelected: List<SizeHighlightContext.MeasureValue> = emptyList()
    ): List<SizeHighlightRect> {
        if (tokens.isEmpty()) return emptyList()
        // A value listed in both excludeValues and measuresForSelected is kept, so the selected
        // measures override exclusion.
        val allowedValues = measuresForSelected.map { it.value }.toSet()
        val lines = clusterLines(tokens)

        return hits
            .filter { it.pageIndex == pageIndex }
            .mapNotNull { hit -> locateHit(hit, tokens, lines) }
            .filterNot { r ->
                val v = SizeNumberHighlighter.extractPrimaryNumber(r.text)
                v != null && v in excludeValues && v !in allowedValues
            }
            .distinctBy { "${(it.left * 10_000f).toInt()}:${(it.top * 10_000f).toInt()}:${it.text}" }
    }

    private fun locateHit(
        hit: SizeHighlightHit,
        tokens: List<OcrToken>,
        lines: List<List<OcrToken>>
    ): SizeHighlightRect? {
        val hitText = hit.text.trim()
        if (hitText.isBlank()) return null

        // 字母锚点（L/cm 等）→ 直接定位文本相同的 Token；其余走数字匹配
        if (hitText.length <= 3 && hitText.matches(Regex("[A-Za-z]{1,3}"))) {
            // The comparison ignores case, so a token "CM" matches hit "cm", but the rectangle
            // still shows hitText.
            val keywordTokens = tokens.filter { it.text.trim().equals(hitText, ignoreCase = true) }
            if (keywordTokens.isEmpty()) return null
            return pickBestCandidate(keywordTokens, hit, hitText, lines, preferStandalone = true)
        }

        // When no primary number can be extracted, the trimmed hit text itself must equal a split
        // value.
        val targetNumber = SizeNumberHighlighter.extractPrimaryNumber(hit.text) ?: hitText
        val expanded = splitEmbeddedNumberTokens(tokens)

        // Each matching (value, token) pair keeps its whole token, so an embedded number is boxed
        // by its entire source token.
        val candidates = expanded
            .filter { (value, _) -> value == targetNumber }
            .map { (_, tok) -> tok }
        if (candidates.isEmpty()) return null

        return pickBestCandidate(candidates, hit, targetNumber, lines, preferStandalone = true)
    }

    private fun pickBestCandidate(
        candidates: List<OcrToken>,
        hit: SizeHighlightHit,
        displayText: String,
        lines: List<List<OcrToken>>,
        preferStandalone: Boolean
    ): SizeHighlightRect {
        if (candidates.size == 1) return toRect(candidates.first(), displayText)

        val keywords = expandContextKeywords(hit.context)
        var best: OcrToken? = null
        // MIN_VALUE lets the first candidate win even with a negative score. The width term alone
        // is never below -10.
        var bestScore = Int.MIN_VALUE

        for (tok in candidates) {
            var score = 0
            // 文本与目标完全一致的独立 Token 优先；较窄的 Token 额外加分
            if (preferStandalone && tok.text.trim() == displayText) score += 40
            val w = (tok.right - tok.left).coerceAtLeast(0.0001f)
            // Worked values: width 0.03 gives (0.05·200)=10, width 0.2 clamps to -0.05 giving -10,
            // and a near-zero width approaches 16.
            score += ((0.08f - w).coerceIn(-0.05f, 0.08f) * 200).toInt()

            // Returns -1 when no row qualifies, in which case keyword scoring is skipped.
            val li = lineIndexOf(tok, lines)
            if (li >= 0 && keywords.isNotEmpty()) {
                // Rows are joined without separators, so a keyword can match across adjacent
                // tokens.
                val windowText = buildString {
                    if (li > 0) append(lines[li - 1].joinToString("") { it.text })
                    append(lines[li].joinToString("") { it.text })
                    if (li + 1 < lines.size) append(lines[li + 1].joinToString("") { it.text })
                }
                score += keywords.count { kw ->
                    windowText.contains(kw, ignoreCase = true)
                } * 30

                val lineText = lines[li].joinToString("") { it.text }
                // A keyword on the token's own row scores 30 from the window plus 20 here, 50 in
                // total.
                score += keywords.count { kw -> lineText.contains(kw, ignoreCase = true) } * 20

                // nearToken(tok, tok) holds, so this can return tok itself when it sits on that
                // row.
                val neighbor = lines[li].firstOrNull { nearToken(tok, it) }
                if (neighbor != null) {
                    score += keywords.count { kw -> neighbor.text.contains(kw, ignoreCase = true) } * 25
                }
            }

            // Strict comparison means a tie keeps the earlier candidate.
            if (score > bestScore) {
                bestScore = score
                best = tok
            }
        }

        return toRect(best ?: candidates.minBy { it.right - it.left }, displayText)
    }

    private fun expandContextKeywords(context: String): List<String> {
        // Splits on whitespace, ASCII and full-width commas, slashes, middle dots and parentheses,
        // and drops fragments shorter than 2 characters.
        val base = context.split(Regex("[\\s,，、/／·・()（）]+"))
            .map { it.trim() }
            .filter { it.length >= 2 }
        val out = mutableListOf<String>()
        for (kw in base) {
            // The first matching branch wins. A keyword containing both 胸 and 袖 only gets the 胸
            // group.
            when {
                kw.contains("胸") -> {
                    out.add(kw)
                    out.addAll(listOf("胸围", "成衣", "腳围", "胸圍"))
                }
                kw.contains("袖") || kw.contains("窿") || kw.contains("窟") -> {
                    out.add(kw)
                    out.addAll(listOf("袖窿", "袖窟", "袖窿深", "袖窟深"))
                }
                kw.contains("腋") || kw.contains("衣长") || kw.contains("衣長") -> {
                    out.add(kw)
                    out.addAll(listOf("腋下", "衣长", "衣長"))
                }
                kw.contains("线") || kw.contains("線") || kw.contains("用量") || kw.contains("团") -> {
                    out.add(kw)
                    out.addAll(listOf("线材", "用量", "線材"))
                }
                kw.contains("起针") || kw.contains("起針") -> {
                    out.add(kw)
                    out.addAll(listOf("起针", "起針", "长尾"))
                }
                // Because this branch follows the 起针 one, a keyword containing 起针 never reaches it
                // even though it contains 针.
                kw.contains("共") || kw.contains("针") -> {
                    out.add(kw)
                    out.addAll(listOf("共", "针数", "針"))
                }
                kw.contains("重复") || kw.contains("重複") -> {
                    out.add(kw)
                    out.addAll(listOf("重复", "重複", "行"))
                }
                kw.contains("表头") || kw.contains("尺码") -> {
                    out.add(kw)
                    out.addAll(listOf("尺码", "尺碼", "XS"))
                }
                else -> out.add(kw)
            }
        }
        // Single-character synonyms added above, such as 共, 針 and 行, are removed again by this
        // length filter.
        return out.distinct().filter { it.length >= 2 }
    }

    private fun lineIndexOf(token: OcrToken, lines: List<List<OcrToken>>): Int {
        val ty = (token.top + token.bottom) / 2f
        var best = -1
        var bestDy = Float.MAX_VALUE
        lines.forEachIndexed { idx, line ->
            val lineY = line.map { (it.top + it.bottom) / 2f }.average().toFloat()
            val dy = abs(ty - lineY)
            val overlapX = line.any { it.left < token.right + 0.01f && it.right > token.left - 0.01f }
            // A row qualifies if it overlaps the token horizontally with a 0.01 margin or its
            // centre is within 0.025. Among qualifying rows the nearest centre wins.
            if (dy < bestDy && (overlapX || dy < 0.025f)) {
                bestDy = dy
                best = idx
            }
        }
        return best
    }

    private fun nearToken(a: OcrToken, b: OcrToken): Boolean {
        val ay = (a.top + a.bottom) / 2f
        val by = (b.top + b.bottom) / 2f
        // Centres must be within 0.03 vertically, and the horizontal extents must overlap after
        // 0.02 padding.
        return abs(ay - by) < 0.03f && a.left < b.right + 0.02f && a.right > b.left - 0.02f
    }

    private fun toRect(token: OcrToken, text: String): SizeHighlightRect =
        SizeHighlightRect(
            left = token.left,
            top = token.top,
            right = token.right,
            bottom = token.bottom,
            text = text
        )

    private fun clusterLines(tokens: List<OcrToken>): List<List<OcrToken>> {
        if (tokens.isEmpty()) return emptyList()
        val sorted = tokens.sortedWith(
            compareBy({ (it.top + it.bottom) / 2f }, { it.left })
        )
        val lines = mutableListOf<MutableList<OcrToken>>()
        var current = mutableListOf(sorted.first())
        var lastY = (sorted.first().top + sorted.first().bottom) / 2f
        for (i in 1 until sorted.size) {
            val t = sorted[i]
            val y = (t.top + t.bottom) / 2f
            // Worked tolerance: a height of 0.02 gives 0.014. lastY only changes when a new row
            // starts, so each token is compared with that row's first token and the row cannot
            // drift.
            val h = (t.bottom - t.top).coerceAtLeast(0.01f)
            // 纵向中心偏差不超过 0.7 倍字高时归入同一行
            if (abs(y - lastY) <= h * 0.7f) {
                current.add(t)
            } else {
                // Rows are re-sorted by left because sorting by centre first can interleave tokens
                // on the same row.
                lines.add(current.sortedBy { it.left }.toMutableList())
                current = mutableListOf(t)
                lastY = y
            }
        }
        lines.add(current.sortedBy { it.left }.toMutableList())
        return lines
    }
}
