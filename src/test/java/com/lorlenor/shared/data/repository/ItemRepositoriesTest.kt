/*
 * Runs the yarn, pattern and project repositories on a real SQLDelight database opened through the
 * app's driver factory under Robolectric. Each test instance opens its own driver and closes it
 * after the test. The tests add, read, update and delete rows, then check the rules the
 * repositories apply on the way. Barcodes are blanked and trimmed, createdAt is kept, storage
 * locations are renamed, reader state is stored, and stock grams are adjusted when a project
 * records usage, is deleted or is completed.
 */
package com.lorlenor.shared.data.repository

import app.cash.sqldelight.db.SqlDriver
import com.lorlenor.shared.data.db.DatabaseDriverFactory
import com.lorlenor.shared.data.db.LorlenorDatabase
import com.lorlenor.shared.domain.model.Pattern
import com.lorlenor.shared.domain.model.Project
import com.lorlenor.shared.domain.model.ProjectReaderState
import com.lorlenor.shared.domain.model.ProjectStatus
import com.lorlenor.shared.domain.model.ProjectTimelineEntry
import com.lorlenor.shared.domain.model.ReaderRuler
import com.lorlenor.shared.domain.model.ReaderRulerPageState
import com.lorlenor.shared.domain.model.Season
import com.lorlenor.shared.domain.model.ThicknessMode
import com.lorlenor.shared.domain.model.Yarn
import com.lorlenor.shared.domain.model.YarnRequirements
import com.lorlenor.shared.domain.model.YarnWeight
import com.lorlenor.shared.domain.service.YarnRequirementsParser
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ItemRepositoriesTest {
    /**
     * JUnit builds a new instance for each test, so every test gets a fresh driver and
     * repositories over it.
     */
    private val driver: SqlDriver = DatabaseDriverFactory(RuntimeEnvironment.getApplication()).createDriver()
    private val db = LorlenorDatabase(driver)
    private val yarns = YarnRepositoryImpl(db)
    private val patterns = PatternRepositoryImpl(db)
    private val projects = ProjectRepositoryImpl(db)

    @After fun close() = driver.close()

    /**
     * The barcode is a single space and remaining grams vary per call; total grams are 200.
     */
    private fun yarn(id: String, remaining: Double?) = Yarn(
        id, "Merino $id", "Drops", "红", "#CC0000", YarnWeight.DK, null, ThicknessMode.Weight, "羊毛",
        null, 200.0, remaining, null, null, null, " ", listOf("/y/$id.jpg"), notes = null, forSale = false,
        createdAt = 1L, updatedAt = 1L,
    )

    private fun pattern(id: String, requirements: String?) = Pattern(
        id = id, title = "毛衣 $id", pdfPath = "/p/$id.pdf", style = null, colorTags = null, season = Season.Winter,
        difficulty = null, knittedBefore = false, yarnRequirementsJson = requirements, stitchTags = null,
        structureNotes = null, sizesJson = null, gaugeText = null, imagePaths = listOf("/p/a.jpg", "/p/b.jpg"),
        createdAt = 1L, updatedAt = 1L,
    )

    private fun project(id: String, patternId: String?, yarnIds: List<String>) = Project(
        id = id, name = "项目 $id", patternId = patternId, needleMm = 4.0, status = ProjectStatus.Active,
        progressPercent = 10, notes = null, yarnIds = yarnIds, createdAt = 1L, updatedAt = 1L,
    )

    @Test fun yarnsAreAddedReadUpdatedAndDeleted() = runBlocking {
        yarns.upsert(yarn("y1", 150.0))
        val stored = yarns.getById("y1")!!
        // The blank barcode is read back as null, and every other field is unchanged.
        assertEquals(yarn("y1", 150.0).copy(barcode = null), stored)
        // Upserting an existing id keeps its first createdAt (1), even though the copy passes 9,
        // as the next asserts show.
        yarns.upsert(stored.copy(remainingGrams = 80.0, barcode = "6901", createdAt = 9L))
        // The barcode lookup trims its input, so " 6901 " finds the stored "6901".
        assertEquals(80.0, yarns.findByBarcode(" 6901 ")!!.remainingGrams!!, 0.0)
        assertEquals(1L, yarns.getById("y1")!!.createdAt)
        assertEquals(listOf("y1"), yarns.observeAll().first().map { it.id })
        yarns.upsert(yarn("y2", null).copy(storageLocation = "Box A"))
        // The old location matches regardless of case ("box a" finds "Box A"), and the new name is
        // trimmed.
        yarns.renameStorageLocation("box a", " 柜子 ")
        assertEquals("柜子", yarns.getById("y2")!!.storageLocation)
        yarns.delete("y1")
        assertNull(yarns.getById("y1"))
    }

    @Test fun patternsAreAddedReadUpdatedAndDeleted() = runBlocking {
        patterns.upsert(pattern("p1", null))
        assertEquals(pattern("p1", null), patterns.getById("p1"))
        // An upsert on the same id replaces the title instead of adding a second row.
        patterns.upsert(pattern("p1", null).copy(title = "开衫", liked = true))
        assertEquals(listOf("开衫"), patterns.observeAll().first().map { it.title })
        patterns.delete("p1")
        assertNull(patterns.getById("p1"))
    }

    @Test fun projectsKeepYarnLinksTimelineAndReaderState() = runBlocking {
        yarns.upsert(yarn("y1", 100.0))
        projects.upsert(project("pr1", null, listOf("y1")))
        assertEquals(listOf("y1"), projects.getById("pr1")!!.yarnIds)
        projects.upsertTimelineEntry(ProjectTimelineEntry("t1", "pr1", 5L, 30, ProjectStatus.Active, "起针", listOf("/t/1.jpg"), 5L))
        // The timeline entry's photos are grouped under its project id.
        assertEquals(mapOf("pr1" to listOf("/t/1.jpg")), projects.observeListPhotos().first())
        assertEquals(listOf("y1"), yarns.projectsUsingYarn("y1").flatMap { it.yarnIds })

        val page = ReaderRulerPageState(2, true, listOf(ReaderRuler("h", "H", 0.3f)))
        projects.saveReaderState(ProjectReaderState("pr1", currentPage = 2, rulerPages = listOf(page), lastOpenedAt = 7L))
        val state = projects.getReaderState("pr1")!!
        assertEquals(listOf(page), state.rulerPages)
        // rulerNorm is read back as 0.3, the norm of the only saved ruler.
        assertEquals(0.3f, state.rulerNorm, 0f)

        // 40 g used, then 25 g: 15 g go back to the stock; deleting gives back the rest.
        projects.setYarnUsedGrams("pr1", "y1", 40.0)
        projects.setYarnUsedGrams("pr1", "y1", 25.0)
        assertEquals(75.0, yarns.getById("y1")!!.remainingGrams!!, 0.0)
        projects.delete("pr1")
        assertEquals(100.0, yarns.getById("y1")!!.remainingGrams!!, 0.0)
        assertTrue(projects.observeAll().first().isEmpty())
        // Deleting the project also removes its timeline entries.
        assertTrue(projects.listTimeline("pr1").isEmpty())
    }

    @Test fun completingAProjectDeductsTheStockOnce() = runBlocking {
        // The pattern asks for about 120 g, and the project links two yarns.
        patterns.upsert(pattern("p1", YarnRequirementsParser.toJson(YarnRequirements(gramsApprox = 120.0))))
        yarns.upsert(yarn("y1", 200.0))
        yarns.upsert(yarn("y2", 50.0))
        projects.upsert(project("pr1", "p1", listOf("y1", "y2")))

        projects.updateStatus("pr1", ProjectStatus.Completed)
        val done = projects.getById("pr1")!!
        assertEquals(100, done.progressPercent)
        assertTrue(done.inventoryDeducted)
        // The 120 g are split evenly, 60 g per linked yarn.
        assertEquals(mapOf("y1" to 60.0, "y2" to 60.0), done.yarnUsedGrams)
        // y1 goes from 200 to 140; y2 has only 50, so it stops at 0 instead of going to −10.
        assertEquals(140.0, yarns.getById("y1")!!.remainingGrams!!, 0.0)
        assertEquals(0.0, yarns.getById("y2")!!.remainingGrams!!, 0.0)

        projects.updateStatus("pr1", ProjectStatus.Active)
        projects.updateProgress("pr1", 100)
        // Going back to Active and then setting progress to 100 puts the project back in the
        // Completed list, yet y1 stays at 140, so the deduction is not made twice.
        assertEquals(140.0, yarns.getById("y1")!!.remainingGrams!!, 0.0)
        assertEquals(listOf("pr1"), projects.observeAll(ProjectStatus.Completed).first().map { it.id })
    }
}
