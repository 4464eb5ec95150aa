/*
 * Checks mention parsing, inserting and lookup against a small index of one project and one yarn
 * with an alias. The tests parse typed mentions with a kind prefix and quotes, parse bare mentions
 * by alias, reject email-like text, and find the open query at a cursor. They also check targets
 * built by MentionDirectory from stock, including built-in stitches.
 */
package com.lorlenor.shared.domain.mention

import com.lorlenor.shared.domain.testYarn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MentionSyntaxTest {
    private val sweater = MentionTarget(MentionKind.Project, "p1", "漂亮的 衣服", "项目")
    /**
     * The yarn target can also be matched through its alias Alpha.
     */
    private val alpaca = MentionTarget(MentionKind.Yarn, "y1", "艾尔法线", "库存", aliases = listOf("Alpha"))
    private val index = listOf(sweater, alpaca)

    @Test fun parsesTypedAndBareMentionsButNotEmails() {
        // This text holds a typed mention with a full-width colon, a quoted title with spaces
        // after an ASCII colon, an email-like a@Alpha and a bare @Alpha followed by !.
        val text = "用 @库存：艾尔法线 织 @项目:「漂亮的 衣服」，问 a@Alpha 和 @Alpha!"
        val spans = MentionSyntax.parse(text, index)
        assertEquals(listOf("y1", "p1", "y1"), spans.map { it.target.id })
        // The bare mention's span ends before the trailing !.
        assertEquals("@Alpha", text.substring(spans[2].start, spans[2].endExclusive))
        // An @ straight after a Chinese character is a mention, not an email.
        assertEquals(listOf("y1", "y1"), MentionSyntax.parse("用@库存：艾尔法线 和@Alpha", index).map { it.target.id })
    }

    @Test fun insertsQuotedTokenThatParsesBackAndFindsTheOpenQuery() {
        val token = MentionSyntax.insertToken(sweater)
        assertEquals("@项目:「漂亮的 衣服」", token)
        assertEquals(sweater, MentionSyntax.parse(token, index).single().target)
        // With the cursor at 7, the end of the text, the query is everything after the @,
        // including the kind prefix.
        assertEquals("库存：艾", MentionSyntax.findQuery("看 @库存：艾", 7)!!.raw)
        assertNull(MentionSyntax.findQuery("mail a@b", 8))
        assertEquals("艾", MentionSyntax.findQuery("用@艾", 3)!!.raw)
        // Filtering matches the alias regardless of case.
        assertEquals(listOf(alpaca), MentionSyntax.filter(index, "alp"))
    }

    @Test fun directoryTargetsResolveStockAndBuiltinStitches() {
        // The draft yarn y2 is left out, so only one yarn target is built.
        val targets = MentionDirectory.build(
            yarns = listOf(testYarn("y1", name = "Merino", colorName = "Red", brand = "Drops"), testYarn("y2").copy(isDraft = true)),
            patterns = emptyList(), projects = emptyList(), products = emptyList(),
        )
        val yarn = targets.single { it.kind == MentionKind.Yarn }
        // The title joins the name and colour, and the subtitle joins the brand with 库存.
        assertEquals(listOf("y1", "Merino Red", "Drops · 库存"), listOf(yarn.id, yarn.title, yarn.subtitle))
        val spans = MentionSyntax.parse("先 @针法:K2tog 再用 @Merino", targets)
        // Built-in stitch targets are present even though no patterns, projects or products are
        // passed.
        assertEquals(listOf("cyc-k2tog", "y1"), spans.map { it.target.id })
    }
}
