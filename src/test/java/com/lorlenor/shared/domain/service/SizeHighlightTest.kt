/*
 * Checks that size highlighting marks the selected size's numbers both in a size table and in
 * instruction text with alternatives in parentheses.
 */
package com.lorlenor.shared.domain.service

import com.lorlenor.shared.domain.model.PatternSizeEntry
import org.junit.Assert.assertEquals
import org.junit.Test

class SizeHighlightTest {
    private fun line(top: Float, vararg words: String) =
        words.mapIndexed { i, w -> OcrToken(w, i * 50f, top, i * 50f + 40f, top + 12f) }

    private val sizes = listOf("S" to "88", "M" to "96", "L" to "104").map { (l, v) -> PatternSizeEntry(l, v, "胸围") }

    @Test fun chartPageMarksTheSelectedColumn() {
        val context = SizeHighlightContextBuilder.build(sizes, "M")
        val tokens = line(0f, "尺码", "S", "M", "L") + line(40f, "胸围", "88", "96", "104")
        val hits = SizeNumberHighlighter.findHighlights(tokens, context)
        // The one-letter label is marked along with the column's value.
        assertEquals(listOf("M", "96"), hits.map { it.text })
    }

    @Test fun instructionTextTakesTheSelectedSizeFromParentheses() {
        val context = SizeHighlightContextBuilder.build(sizes, "L")
        // With sizes S, M and L, the third value of 88 (96, 104) is L's, even with punctuation
        // attached to the tokens.
        val hits = SizeNumberHighlighter.findHighlights(line(0f, "起", "88", "(96,", "104)", "针"), context)
        assertEquals(listOf("104"), hits.map { it.text })
    }
}
