/*
 * Checks that the pattern summary view model keeps the free yarn text stored earlier when its yarn
 * fields are edited and saved.
 */
package com.lorlenor.app.ui.pattern

import com.lorlenor.shared.domain.model.YarnRequirements
import com.lorlenor.shared.domain.model.YarnWeight
import com.lorlenor.shared.domain.service.YarnRequirementsParser
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PatternSummaryViewModelTest : PatternTestSupport() {
    @Test
    fun savingTheSummaryKeepsTheYarnText() = runBlocking {
        val yarnText = "MC 羊毛 DK 300g；CC1 马海毛 100g"
        // The stored requirements carry only text, with no weight, fibers or grams.
        patternRepo.upsert(pattern("s1", "Cabled Pullover", yarnJson = YarnRequirementsParser.toJson(YarnRequirements(text = yarnText))))

        val vm = PatternSummaryViewModel(patternRepo, "s1")
        // Waits for the form to load the pattern before editing it.
        vm.form.awaitValue { it.title.isNotEmpty() }
        // The keyword text has a blank entry between commas. The save should drop it and trim the
        // rest, and "400" should parse to 400.0.
        vm.update { it.copy(yarnWeight = YarnWeight.DK, fiberKeywords = "羊毛, ,马海毛", gramsApprox = "400") }
        vm.save()
        vm.saved.awaitValue { it }

        val saved = YarnRequirementsParser.parse(patternRepo.getById("s1")!!.yarnRequirementsJson)
        // text is passed by name, while weight, keywords and grams are positional.
        assertEquals(YarnRequirements(YarnWeight.DK, listOf("羊毛", "马海毛"), 400.0, text = yarnText), saved)
    }
}
