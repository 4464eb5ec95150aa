package com.lorlenor.shared.domain.service

/**
 * Matches integers and decimals such as 12 or 38.5; a sign or a trailing dot is left out of the
 * match.
 */
private val embeddedNumberRegex = Regex("""\d+(?:\.\d+)?""")

fun splitEmbeddedNumberTokens(tokens: List<OcrToken>): List<Pair<String, OcrToken>> {
    val out = mutableListOf<Pair<String, OcrToken>>()
    for (t in tokens) {
        val raw = t.text
        if (raw.isBlank()) continue

        val matches = embeddedNumberRegex.findAll(raw).toList()
        if (matches.isEmpty()) continue

        // A token that is just one number is passed through with its original box.
        if (matches.size == 1 && matches[0].value == raw.trim()) {
            out += matches[0].value to t
            continue
        }

        // Estimate each number's horizontal extent from the visual width of the characters around it.
        val charWeights = FloatArray(raw.length) { i -> visualCharWeight(raw[i]) }
        // Floors stop a division by zero for zero-weight text or a zero-width box.
        val totalW = charWeights.sum().coerceAtLeast(0.001f)
        val span = (t.right - t.left).coerceAtLeast(0.001f)
        val prefix = FloatArray(raw.length + 1)
        for (i in charWeights.indices) {
            prefix[i + 1] = prefix[i] + charWeights[i]
        }

        for (m in matches) {
            // Maps a match to the box by its share of the character weight. For "M12" the weights
            // are 1.05, 1 and 1, so "12" starts at 1.05/3.05 ≈ 0.34 of the width.
            val startFrac = prefix[m.range.first] / totalW
            val endFrac = prefix[m.range.last + 1] / totalW
            // Trims each side by 4% of the match's share, capped at 0.002.
            val pad = ((endFrac - startFrac) * 0.04f).coerceAtMost(0.002f)
            val left = t.left + (startFrac + pad) * span
            val right = (t.left + (endFrac - pad) * span)
                .coerceIn(left + 0.002f, t.right)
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

private fun visualCharWeight(c: Char): Float = when {
    c.isDigit() -> 1.0f
    c in 'A'..'Z' || c in 'a'..'z' -> 1.05f
    c == ' ' || c == '\t' -> 0.4f
    "()（）[]【】{}<>《》".contains(c) -> 0.55f
    ",，.。:：;；/／·・-_—~".contains(c) -> 0.5f
    // CJK ideographs are drawn about twice as wide as a digit.
    c in '\u3000'..'\u9FFF' || c in '\uF900'..'\uFAFF' -> 2.0f
    c in '\uFF00'..'\uFFEF' -> 1.8f
    else -> 1.0f
}
