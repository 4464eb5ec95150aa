/*
 * Checks the pattern list view model's style filter, title search and delete against a real
 * database and OCR cache. Tests write patterns first and then wait on the patterns flow, which
 * updates as the filters change.
 */
package com.lorlenor.app.ui.pattern

import com.lorlenor.shared.data.repository.CategoryRepositoryImpl
import com.lorlenor.shared.data.repository.KnitStashRepositoryImpl
import com.lorlenor.shared.domain.repository.ProjectRepository
import com.lorlenor.shared.domain.service.PatternOcrPageTokens
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PatternListViewModelTest : PatternTestSupport() {
    // Only the library summary reads projects, and these tests open none.
    private val unusedProjects = java.lang.reflect.Proxy.newProxyInstance(
        ProjectRepository::class.java.classLoader, arrayOf(ProjectRepository::class.java),
    ) { _, method, _ -> error("${method.name} is not used here") } as ProjectRepository
    /**
     * Built as a property: the superclass's fields and init, including the main dispatcher, are
     * already set up when this runs.
     */
    private val vm = PatternListViewModel(
        patternRepo, fileStore, CategoryRepositoryImpl(db), ocrCache, unusedProjects, KnitStashRepositoryImpl(db),
    )

    @Test
    fun filtersByStyleAndSearchesByTitle() = runBlocking {
        patternRepo.upsert(pattern("p1", "Cable Pullover", style = "毛衣"))
        patternRepo.upsert(pattern("p2", "Lace Vest", style = "背心"))
        patternRepo.upsert(pattern("p3", "Cable Vest", style = "背心"))
        // Waits until all three rows have arrived before filtering.
        vm.patterns.awaitValue { it.size == 3 }

        vm.setStyleFilter("背心")
        vm.patterns.awaitValue { rows -> rows.map { it.id }.toSet() == setOf("p2", "p3") }
        // The query is trimmed and matched without regard to case, so within the style filter it
        // finds Cable Vest alone.
        vm.setSearchQuery(" cable ")
        vm.patterns.awaitValue { rows -> rows.map { it.id } == listOf("p3") }
        // Setting the same style again clears the filter and leaves only the search, which matches
        // both Cable titles.
        vm.setStyleFilter("背心")
        vm.patterns.awaitValue { rows -> rows.map { it.id }.toSet() == setOf("p1", "p3") }
        // Makes the runBlocking block return Unit rather than the last awaited list, as a JUnit
        // test method must.
        Unit
    }

    @Test
    fun deleteRemovesThePatternAndItsOcrCache() = runBlocking {
        patternRepo.upsert(pattern("p1", "Cable Pullover"))
        ocrCache.saveText("p1", "【第1页】Cable")
        // Adds a token record for page 0, so the cache holds both text and tokens.
        ocrCache.saveTokens("p1", listOf(PatternOcrPageTokens(0)))
        assertTrue(ocrCache.hasCache("p1"))

        vm.delete("p1")
        // Waits for the list to empty, which shows the delete has run, before the cache is
        // checked.
        vm.patterns.awaitValue { it.isEmpty() }
        assertFalse(ocrCache.hasCache("p1"))
        assertTrue(ocrCache.loadText("p1") == null)
    }
}
