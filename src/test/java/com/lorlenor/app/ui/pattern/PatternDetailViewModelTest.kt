/*
 * Checks the pattern detail view model against a real database. Its yarn matches pair the
 * pattern's stored yarn requirements with stash yarns, and its delete removes the pattern and its
 * OCR text before calling back. Each test seeds the repositories first and only then builds the
 * view model. It then blocks on the view model's flows with awaitValue until the expected state
 * appears.
 */
package com.lorlenor.app.ui.pattern

import com.lorlenor.shared.data.repository.YarnRepositoryImpl
import com.lorlenor.shared.domain.model.ThicknessMode
import com.lorlenor.shared.domain.model.Yarn
import com.lorlenor.shared.domain.model.YarnLineRequirement
import com.lorlenor.shared.domain.model.YarnMatchGrade
import com.lorlenor.shared.domain.model.YarnRequirements
import com.lorlenor.shared.domain.model.YarnWeight
import com.lorlenor.shared.domain.service.YarnRequirementsParser
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PatternDetailViewModelTest : PatternTestSupport() {
    /**
     * Shares the database owned by PatternTestSupport, so yarns written here are seen by the view
     * model's pattern and yarn queries.
     */
    private val yarnRepo = YarnRepositoryImpl(db)

    /**
     * Builds a stash yarn whose total and remaining grams are both set to remaining. Passing null
     * leaves both unknown, as the lace yarn does.
     */
    private fun yarn(id: String, weight: YarnWeight, fiber: String, remaining: Double?) = Yarn(
        id = id, name = id, brand = null, colorName = "燕麦", colorHex = null, weight = weight, nmValue = null,
        thicknessMode = ThicknessMode.Weight, fiber = fiber, price = null, totalGrams = remaining, remainingGrams = remaining,
        gaugeStitches = null, gaugeRows = null, gaugeNeedleMm = null, barcode = null, imagePaths = emptyList(), notes = null,
        forSale = false, createdAt = 1, updatedAt = 1,
    )

    /**
     * Requirements of about 400 g of DK yarn with the fiber keyword 羊毛, split into a 300 g main
     * line and a 100 g second line, stored as the JSON the pattern row keeps.
     */
    private val twoDkWoolYarns = YarnRequirementsParser.toJson(
        YarnRequirements(
            weight = YarnWeight.DK, fiberKeywords = listOf("羊毛"), gramsApprox = 400.0,
            yarns = listOf(YarnLineRequirement("MC|羊毛 · DK", "300g"), YarnLineRequirement("CC1|羊毛 · DK", "100g")),
        ),
    )

    @Test
    fun matchesTheStashDkWoolAndNotTheLace() = runBlocking {
        yarnRepo.upsert(yarn("dk-wool", YarnWeight.DK, "100%羊毛", 500.0))
        yarnRepo.upsert(yarn("lace-silk", YarnWeight.Lace, "真丝", null))
        patternRepo.upsert(pattern("d1", "Cabled Pullover", yarnJson = twoDkWoolYarns))

        val vm = PatternDetailViewModel(patternRepo, yarnRepo, ocrCache, "d1")
        // Waits for the first non-empty list, since the matches are empty until loading finishes.
        val matches = vm.yarnMatches.awaitValue { it.isNotEmpty() }
        // Only the DK wool yarn, whose fiber text contains the keyword, should appear. The lace
        // silk yarn must be left out entirely, not ranked lower.
        assertEquals(listOf("dk-wool"), matches.map { it.yarn.id })
        assertEquals(YarnMatchGrade.FULLY_MATCHES, matches.single().grade)
    }

    @Test
    fun deleteRemovesThePatternAndReturns() = runBlocking {
        patternRepo.upsert(pattern("d2", "Lace Vest"))
        ocrCache.saveText("d2", "【第1页】Lace")
        val vm = PatternDetailViewModel(patternRepo, yarnRepo, ocrCache, "d2")
        // delete is called only once the pattern has loaded.
        vm.pattern.awaitValue { it != null }
        var returned = false
        // The callback runs when the delete completes, so the flag is polled rather than read at
        // once.
        vm.delete { returned = true }
        eventually { returned }
        assertNull(patternRepo.getById("d2"))
        // An always-true predicate makes awaitValue take the list's first emission.
        assertFalse(patternRepo.observeAll().awaitValue { true }.any { it.id == "d2" })
        assertNull(ocrCache.loadText("d2"))
    }
}
