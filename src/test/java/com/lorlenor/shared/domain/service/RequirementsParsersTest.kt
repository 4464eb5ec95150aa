package com.lorlenor.shared.domain.service

import com.lorlenor.shared.domain.model.PatternSizeEntry
import com.lorlenor.shared.domain.model.Project
import com.lorlenor.shared.domain.model.ProjectStatus
import com.lorlenor.shared.domain.model.YarnLineRequirement
import com.lorlenor.shared.domain.model.YarnRequirements
import com.lorlenor.shared.domain.model.YarnWeight
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RequirementsParsersTest {
    private val req = YarnRequirements(
        weight = YarnWeight.Aran, fiberKeywords = listOf("羊毛"), gramsApprox = 300.0, colorHint = "灰",
        text = "主色 6 团", yarns = listOf(YarnLineRequirement("主色", "200g"), YarnLineRequirement("配色", "")),
    )

    @Test fun yarnRequirementsRoundTripAsStored() {
        assertEquals(req, YarnRequirementsParser.parse(YarnRequirementsParser.toJson(req)))
        assertNull(YarnRequirementsParser.toJson(YarnRequirements()))
        assertEquals(YarnRequirements(), YarnRequirementsParser.parse(null))
        assertEquals(YarnRequirements(), YarnRequirementsParser.parse("{broken"))
    }

    @Test fun patternSizesRoundTripAsStored() {
        val sizes = listOf(PatternSizeEntry("S", "88", "胸围"), PatternSizeEntry("M", "96"))
        assertEquals(sizes, PatternSizesParser.parse(PatternSizesParser.toJson(sizes)))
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
        assertNull(ProjectYarnUsage.gramsForYarn(project, "other", json))
    }
}
