/*
 * Checks the built-in stitch catalogue, how a user's custom stitch becomes shared stitch info, how
 * a chart row counts stitches consumed and produced, and how a body template becomes a
 * measurement.
 */
package com.lorlenor.shared.domain.model

import com.lorlenor.shared.domain.service.BodyMeasurementTemplates
import org.junit.Assert.assertEquals
import org.junit.Test

class StitchCatalogTest {
    @Test fun builtinEntriesCarryCategorySymbolAndStepsUnderTheirUiNames() {
        assertEquals(71, BuiltinStitchCatalog.ALL.size)
        val k2tog = BuiltinStitchCatalog.findById("k2tog")!!
        // Lookup by the short id returns an entry whose id carries a prefix, so the search is not
        // an exact id match.
        assertEquals("cyc-k2tog", k2tog.id)
        assertEquals("棒针", k2tog.category)
        assertEquals(true, k2tog.imageUrl!!.endsWith("K2tog-on-RS.png"))
        assertEquals(true, k2tog.symbolUrl!!.endsWith("k2tog.svg"))
        assertEquals(2, k2tog.stepsZh.size)
        assertEquals(listOf("棒针", "棒针麻花", "钩针"), BuiltinStitchCatalog.categories())
    }

    @Test fun customStitchShowsUnderMyStitchesWithItsTutorialLinks() {
        val info = CustomStitch("c1", "麻花", abbr = "C6", tutorialUrls = listOf("https://a", "https://b"), imagePaths = listOf("x.jpg")).toStitchInfo()
        assertEquals(listOf("我的针法", "麻花", "x.jpg"), listOf(info.category, info.nameZh, info.imageUrl))
        // Several tutorial links are joined with newlines into one hint, and the abbreviation
        // becomes the only alias.
        assertEquals("https://a\nhttps://b", info.tutorialHint)
        assertEquals(listOf("C6"), info.aliases)
    }

    @Test fun cableRowCountsOnlyItsPrimaryCells() {
        val cells = listOf(ChartStitch.C4F, ChartStitch.C4F, ChartStitch.C4F, ChartStitch.C4F, ChartStitch.K2tog).map { ChartCell(it) }
        val row = ChartRow("1", cells)
        // The totals match one C4F counted as 4 in and 4 out, plus the K2tog as 2 in and 1 out: 6
        // and 5.
        assertEquals(6, row.consume)
        assertEquals(5, row.produce)
    }

    @Test fun bodyTemplateBecomesAMeasurementUnderTheProfileId() {
        val m = BodyMeasurementTemplates.toMeasurement("prof", "我", "unknown", 5L)
        // An unknown template id is kept as given, while the measurements come from the default
        // template.
        assertEquals(listOf("prof", "我", "unknown"), listOf(m.id, m.name, m.templateId))
        assertEquals(BodyMeasurementTemplates.defaultTemplate().values.bust, m.bust)
    }
}
