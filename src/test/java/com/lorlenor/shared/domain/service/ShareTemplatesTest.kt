/*
 * Checks that each share text template for a yarn, a pattern and a project includes the fields it
 * is built from. Only substrings are checked, so the surrounding wording is not pinned.
 */
package com.lorlenor.shared.domain.service

import com.lorlenor.shared.data.mapper.encodeFiberParts
import com.lorlenor.shared.domain.model.FiberPart
import com.lorlenor.shared.domain.model.Pattern
import com.lorlenor.shared.domain.model.Project
import com.lorlenor.shared.domain.model.ProjectStatus
import com.lorlenor.shared.domain.model.ProjectTimelineEntry
import com.lorlenor.shared.domain.model.Season
import com.lorlenor.shared.domain.model.ThicknessMode
import com.lorlenor.shared.domain.model.Yarn
import com.lorlenor.shared.domain.model.YarnWeight
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ShareTemplatesTest {
    /**
     * One fixture yarn with price, gauge, needle size and an 80/20 fibre blend encoded the way
     * stored yarns are.
     */
    private val yarn = Yarn(
        id = "y1", name = "Meadow DK", brand = "Hillside", colorName = "燕麦", colorHex = null,
        weight = YarnWeight.DK, nmValue = null, thicknessMode = ThicknessMode.Weight,
        fiber = encodeFiberParts(listOf(FiberPart("羊毛", 80.0), FiberPart("尼龙", 20.0))),
        price = 25.5, totalGrams = 100.0, remainingGrams = null, gaugeStitches = 22.0, gaugeRows = 30.0,
        gaugeNeedleMm = 4.0, barcode = null, imagePaths = emptyList(), notes = null, forSale = true,
        createdAt = 0, updatedAt = 0,
    )

    /**
     * Fails on the first missing field and prints the whole text in the message.
     */
    private fun assertCarries(text: String, vararg fields: String) =
        fields.forEach { assertTrue("'$it' missing from:\n$text", text.contains(it)) }

    @Test
    fun yarnTextsCarryTheYarnsFields() {
        // Gauge is expected as 22 针 × 30 行 and the needle as 4mm, so the 22.0, 30.0 and 4.0 values
        // print without a trailing .0.
        assertCarries(ShareTemplates.xiaohongshuYarn(yarn), "Hillside", "Meadow DK", "燕麦", "DK", "羊毛", "100 g", "4mm", "22 针 × 30 行")
        // For this 100 g yarn priced 25.5, the listing text quotes 25.5 元/50g and includes the
        // condition text passed in.
        assertCarries(ShareTemplates.xianyuYarn(yarn, "全新未拆"), "Meadow DK", "全新未拆", "25.5 元/50g")
        assertCarries(ShareTemplates.xianyuPosterText(yarn), "Meadow DK", "燕麦", "25.5")
        // With no price and an empty condition, the text has no 成色 part.
        assertFalse(ShareTemplates.xianyuYarn(yarn.copy(price = null), "").contains("成色"))
    }

    @Test
    fun patternAndProjectTextsCarryTheirFields() {
        val pattern = Pattern(
            id = "p1", title = "破晓上衣", pdfPath = "", style = "开衫", designer = "小林", colorTags = null,
            season = Season.SpringAutumn, difficulty = null, knittedBefore = false, yarnRequirementsJson = null,
            stitchTags = "罗纹", structureNotes = null, sizesJson = null, gaugeText = "22针30行", createdAt = 0, updatedAt = 0,
        )
        assertCarries(ShareTemplates.xiaohongshuPattern(pattern), "破晓上衣", "小林", "开衫", "春秋", "22针30行", "罗纹")

        val project = Project(
            id = "pr1", name = "给妈妈的开衫", patternId = "p1", needleMm = 3.5, status = ProjectStatus.Completed,
            progressPercent = 100, notes = null, yarnIds = listOf("y1"), yarnUsedGrams = mapOf("y1" to 80.0),
            satisfactionStars = 4, createdAt = 0, updatedAt = 0,
        )
        // The latest timeline note is passed in separately and must appear in the project text.
        val latest = ProjectTimelineEntry("t1", "pr1", 0, 100, ProjectStatus.Completed, "缝好扣子", createdAt = 0)
        // Yarn usage pairs name, colour and the project's grams for that yarn; four satisfaction
        // stars show as ★★★★.
        assertCarries(
            ShareTemplates.xiaohongshuProject(project, pattern, listOf(yarn), latest),
            "给妈妈的开衫", "已完成", "100%", "破晓上衣", "Meadow DK 燕麦 80g", "3.5mm", "★★★★", "缝好扣子",
        )
    }
}
