/*
 * Checks how stock yarns are scored and graded against pattern requirements, and how similar yarns
 * are ranked by thickness.
 */
package com.lorlenor.shared.domain.service

import com.lorlenor.shared.data.mapper.encodeFiberParts
import com.lorlenor.shared.domain.model.FiberPart
import com.lorlenor.shared.domain.model.YarnMatchGrade
import com.lorlenor.shared.domain.model.YarnRequirements
import com.lorlenor.shared.domain.model.YarnWeight
import com.lorlenor.shared.domain.testYarn
import org.junit.Assert.assertEquals
import org.junit.Test

class YarnMatcherTest {
    @Test fun scoresStockAndGradesTheWeight() {
        val wool = encodeFiberParts(listOf(FiberPart("羊毛", 100.0)))
        val stock = listOf(
            testYarn("same", weight = YarnWeight.Aran, fiber = wool, remainingGrams = 400.0, colorName = "浅灰"),
            testYarn("thick", weight = YarnWeight.Bulky, fiber = wool, remainingGrams = 100.0),
            testYarn("thin", weight = YarnWeight.DK, colorName = "灰"),
            testYarn("odd", weight = YarnWeight.Other),
        )
        // Requirements ask for Aran wool, about 300 g and a grey hint, which both 浅灰 and 灰
        // contain.
        val req = YarnRequirements(weight = YarnWeight.Aran, fiberKeywords = listOf("羊毛"), gramsApprox = 300.0, colorHint = "灰")
        val result = YarnMatcher.match(req, stock)
        // 40 + 20 + 25 + 15; 20 + 5; 15; "odd" scores nothing and is dropped.
        assertEquals(listOf("same" to 100, "thick" to 25, "thin" to 15), result.map { it.yarn.id to it.score })
        // Grades follow weight: the same weight fully matches, thicker exceeds and thinner is
        // under.
        assertEquals(listOf(YarnMatchGrade.FULLY_MATCHES, YarnMatchGrade.EXCEEDS, YarnMatchGrade.UNDER), result.map { it.grade })
        // With 红 as the third argument, the Other-weight yarn is returned and graded
        // GSM_UNCERTAIN.
        assertEquals(YarnMatchGrade.GSM_UNCERTAIN, YarnMatcher.match(req, stock, listOf("红")).single { it.yarn.id == "odd" }.grade)
        // Requirements without a weight grade even the top result NONE.
        assertEquals(YarnMatchGrade.NONE, YarnMatcher.match(YarnRequirements(colorHint = "灰"), stock).first().grade)
    }

    @Test fun similarYarnsByThicknessAreOrderedByDistance() {
        val current = testYarn("c", weight = YarnWeight.DK, nmValue = 10.0)
        val stock = listOf(
            current,
            testYarn("far", weight = YarnWeight.Bulky),
            testYarn("nmClose", weight = YarnWeight.Lace, nmValue = 12.0),
            testYarn("next", weight = YarnWeight.Worsted, nmValue = 8.0),
            testYarn("same", weight = YarnWeight.DK),
        )
        // The current yarn itself and the Bulky yarn are left out; the same-weight DK ranks first,
        // then Worsted, then Lace.
        assertEquals(listOf("same", "next", "nmClose"), SimilarYarnFinder.find(current, stock, SimilarYarnMode.SimilarThickness).map { it.id })
    }
}
