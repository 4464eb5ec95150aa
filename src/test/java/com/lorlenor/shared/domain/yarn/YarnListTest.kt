/*
 * Checks filtering and sorting of yarn stock by fibre, grouping of one product into a single list
 * entry, and the library summary's fibre counts.
 */
package com.lorlenor.shared.domain.yarn

import com.lorlenor.shared.data.mapper.encodeFiberParts
import com.lorlenor.shared.domain.model.FiberPart
import com.lorlenor.shared.domain.model.YarnFilter
import com.lorlenor.shared.domain.model.YarnSort
import com.lorlenor.shared.domain.service.YarnLibrarySummaryBuilder
import com.lorlenor.shared.domain.testYarn
import org.junit.Assert.assertEquals
import org.junit.Test

class YarnListTest {
    private val silk = encodeFiberParts(listOf(FiberPart("桑蚕丝", 60.0), FiberPart("羊毛", 40.0)))
    /**
     * a and b are the same Rowan Tweed with encoded fibre parts; c stores its fibre as plain text.
     */
    private val stock = listOf(
        testYarn("a", name = "Tweed", brand = "Rowan", fiber = silk, updatedAt = 1),
        testYarn("b", name = "Tweed", brand = "Rowan", fiber = silk, updatedAt = 3),
        testYarn("c", name = "Cotton", fiber = "亚麻 100%", updatedAt = 2),
    )

    @Test fun filtersOnStoredAndLegacyFiberAndSortsByFiber() {
        assertEquals(listOf("a", "b"), stock.applyYarnFilter(YarnFilter(fiberType = "羊毛")).map { it.id })
        assertEquals(listOf("c"), stock.applyYarnFilter(YarnFilter(fiberType = "亚麻")).map { it.id })
        // c sorts first, and a and b keep their input order.
        assertEquals(listOf("c", "a", "b"), sortYarns(stock, YarnSort.Fiber).map { it.id })
    }

    @Test fun sameProductGroupsUnderItsNewestMember() {
        val entries = groupYarnsForList(stock, emptySet())
        val group = (entries[0] as YarnListEntry.ProductGroup).group
        // Within the group the newest update comes first, and the fibre label is the largest part,
        // 桑蚕丝 at 60%.
        assertEquals(listOf("b", "a"), group.yarns.map { it.id })
        assertEquals(listOf("Tweed", "桑蚕丝", "Rowan"), listOf(group.nameLabel, group.fiberLabel, group.brandLabel))
        // A yarn with no product match stays single and is keyed as single:c.
        assertEquals("single:c", entries[1].key)
    }

    @Test fun librarySummaryCountsEachYarnUnderItsMainFiber() {
        val summary = YarnLibrarySummaryBuilder.build(stock + testYarn("d"), emptyList())
        // The two Tweeds count under 桑蚕丝 and the fibre-less d under 未填; productCount merges a and
        // b to give 3.
        assertEquals(listOf("桑蚕丝" to 2, "亚麻" to 1, "未填" to 1), summary.fiberSlices.map { it.label to it.count })
        assertEquals(3, summary.productCount)
    }
}
