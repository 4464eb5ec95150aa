/*
 * Checks that the JSON stored for yarn requirements and pattern sizes round-trips, how a project's
 * grams per yarn are read from stored requirements, how a structured yarn line is rebuilt from its
 * text, and how the pattern library summary is counted.
 */
package com.lorlenor.shared.domain.service

import com.lorlenor.shared.domain.model.ParsedYarnInfo
import com.lorlenor.shared.domain.model.Pattern
import com.lorlenor.shared.domain.model.PatternSizeEntry
import com.lorlenor.shared.domain.model.Project
import com.lorlenor.shared.domain.model.ProjectStatus
import com.lorlenor.shared.domain.model.Season
import com.lorlenor.shared.domain.model.YarnLineRequirement
import com.lorlenor.shared.domain.model.YarnRequirements
import com.lorlenor.shared.domain.model.YarnWeight
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RequirementsParsersTest {
    /**
     * Shared requirements with one line that carries grams and one left empty, used by the
     * round-trip and yarn usage tests.
     */
    private val req = YarnRequirements(
        weight = YarnWeight.Aran, fiberKeywords = listOf("羊毛"), gramsApprox = 300.0, colorHint = "灰",
        text = "主色 6 团", yarns = listOf(YarnLineRequirement("主色", "200g"), YarnLineRequirement("配色", "")),
    )

    @Test fun yarnRequirementsRoundTripAsStored() {
        assertEquals(req, YarnRequirementsParser.parse(YarnRequirementsParser.toJson(req)))
        // Empty requirements store nothing: toJson gives null, and parsing null or malformed text
        // gives empty requirements instead of throwing.
        assertNull(YarnRequirementsParser.toJson(YarnRequirements()))
        assertEquals(YarnRequirements(), YarnRequirementsParser.parse(null))
        assertEquals(YarnRequirements(), YarnRequirementsParser.parse("{broken"))
    }

    @Test fun patternSizesRoundTripAsStored() {
        val sizes = listOf(PatternSizeEntry("S", "88", "胸围"), PatternSizeEntry("M", "96"))
        assertEquals(sizes, PatternSizesParser.parse(PatternSizesParser.toJson(sizes)))
        // An empty size list is also stored as null, and an empty string parses to an empty list.
        assertNull(PatternSizesParser.toJson(emptyList()))
        assertEquals(emptyList<PatternSizeEntry>(), PatternSizesParser.parse(""))
    }

    @Test fun projectYarnUsageReadsStoredRequirements() {
        val project = Project(
            id = "p", name = "毛衣", patternId = "pt", needleMm = 4.0, status = ProjectStatus.entries.first(),
            progressPercent = null, notes = null, yarnIds = listOf("y1", "y2"), yarnUsedGrams = mapOf("y2" to 0.0),
            createdAt = 0L, updatedAt = 0L,
        )
        val json = YarnRequirementsParser.toJson(req)
        // The first yarn takes its own line; the second has none with grams and shares the 300 g total.
        assertEquals(200.0, ProjectYarnUsage.gramsForYarn(project, "y1", json)!!, 0.0)
        assertEquals(150.0, ProjectYarnUsage.gramsForYarn(project, "y2", json)!!, 0.0)
        // A yarn id that is not in the project's list gets null.
        assertNull(ProjectYarnUsage.gramsForYarn(project, "other", json))
    }

    @Test fun structuredYarnLineSurvivesTheStoredRequirements() {
        val info = ParsedYarnInfo(brand = "Drops", fiber = "羊毛 100%", weight = "Aran", quantity = "5团", role = "配色2", colorCard = "灰 03")
        val stored = YarnRequirementsParser.toJson(YarnRequirements(yarns = listOf(info.toLineRequirement())))
        val line = YarnRequirementsParser.parse(stored).yarns.single()
        // Parsing back with index 1 gives the role CC2 instead of the stored 配色2, while every
        // other field is kept.
        assertEquals(info.copy(role = "CC2"), ParsedYarnInfo.fromLineRequirement(line, 1))
        // Without a weight the one token after the brand is the colour card; a known weight name stays a weight.
        assertEquals(ParsedYarnInfo(brand = "Drops", role = "MC", colorCard = "红"), ParsedYarnInfo.fromLineRequirement(YarnLineRequirement("Drops · 红"), 0))
        assertEquals("DK", ParsedYarnInfo.fromLineRequirement(YarnLineRequirement("Drops · DK"), 0).weight)
    }

    @Test fun patternLibrarySummaryCountsPublishedPatterns() {
        fun pattern(id: String, style: String?, knitted: Boolean, draft: Boolean = false) = Pattern(
            id = id, title = "T$id", pdfPath = "", style = style, colorTags = null, season = Season.Winter, difficulty = null,
            knittedBefore = knitted, yarnRequirementsJson = null, stitchTags = null, structureNotes = null, sizesJson = null,
            gaugeText = null, isDraft = draft, createdAt = 0L, updatedAt = 0L,
        )
        // Pattern 2 has a blank style and pattern 4 is a draft.
        val patterns = listOf(pattern("1", "开衫", true), pattern("2", " ", false), pattern("3", "开衫", false), pattern("4", "背心", true, draft = true))
        val used = Project(id = "p", name = "n", patternId = "3", needleMm = null, status = ProjectStatus.entries.first(),
            progressPercent = null, notes = null, yarnIds = emptyList(), createdAt = 0L, updatedAt = 0L)
        val s = PatternLibrarySummaryBuilder.build(patterns, listOf(used))
        // The draft is left out, so three patterns count, one of them knitted before.
        assertEquals(listOf(3, 1, 2), listOf(s.totalCount, s.knittedCount, s.notKnittedCount))
        // Style and season labels carry their counts, and the most used label names T3, the
        // pattern the project points to.
        assertEquals(listOf("开衫（2 份）", "冬（3 份）", "T3（1 个项目）"), listOf(s.topStyle, s.topSeason, s.mostUsedLabel))
        // The blank style is grouped under 未填款式.
        assertEquals(listOf("开衫" to 2, "未填款式" to 1), s.styleSlices.map { it.label to it.count })
    }
}
