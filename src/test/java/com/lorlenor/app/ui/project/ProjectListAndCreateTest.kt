/*
 * Drives the project list and create-wizard view models over the fixture's database, checking what
 * the wizard stores and what the list then shows. Wizard tests wait for createdId, since creation
 * completes off the test thread. List tests take the first emission of the projects flow that has
 * the expected size, under a five-second timeout, so an insert or filter that never lands fails
 * the test instead of hanging it.
 */
package com.lorlenor.app.ui.project

import com.lorlenor.shared.data.repository.CategoryRepositoryImpl
import com.lorlenor.shared.domain.model.ProjectStatus
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The project list and the create-project wizard. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ProjectListAndCreateTest : ProjectTestFixture() {
    /**
     * The category repository is built over the same database; no test here creates categories.
     */
    private fun listViewModel() = ProjectListViewModel(projects, CategoryRepositoryImpl(db), patterns, bookmarks)

    private fun createViewModel(patternId: String?) =
        ProjectCreateViewModel(projects, patterns, yarns, bodies, files, patternId)

    /**
     * Starting from pattern p1, the wizard must prefill the name from the pattern title, keep both
     * toggled yarns, and create a single timeline entry holding a copy of the cover image.
     */
    @Test fun createFromPatternWithTwoYarnsIsListedWithCopiedImagesAndOneEntry() = runBlocking {
        val source = imageFile("cover.jpg")
        patterns.upsert(pattern("p1", listOf(source)))
        yarns.upsert(yarn("y1", "羊绒"))
        yarns.upsert(yarn("y2", "马海毛"))
        val wizard = createViewModel("p1")
        // A non-blank name shows the pattern has loaded before any yarn is toggled.
        eventually { wizard.name.value.ifBlank { null } }
        wizard.toggleYarn("y1")
        wizard.toggleYarn("y2")
        wizard.goToStep(2)
        wizard.create()
        val id = eventually { wizard.createdId.value }

        val list = listViewModel()
        val listed = withTimeout(5_000) { list.projects.first { it.isNotEmpty() } }.single()
        assertEquals(id, listed.id)
        assertEquals("p1", listed.patternId)
        assertEquals("图解p1", listed.name)
        assertEquals(setOf("y1", "y2"), listed.yarnIds.toSet())
        val timeline = projects.listTimeline(id)
        assertEquals(1, timeline.size)
        val copy = timeline.single().imagePaths.single()
        // A different path that still exists on disk shows the image was copied, not referenced.
        assertNotEquals(source, copy)
        assertTrue(File(copy).exists())
    }

    /**
     * With no pattern and asDraft true, create still stores a project, flagged as a draft and with
     * a null patternId.
     */
    @Test fun skipAndSaveLeavesADraft() = runBlocking {
        val wizard = createViewModel(null)
        wizard.create(asDraft = true)
        val project = projects.getById(eventually { wizard.createdId.value })!!
        assertTrue(project.isDraft)
        assertNull(project.patternId)
    }

    /**
     * Only p1, not a draft, and y1, neither sold nor a draft, may reach the pickers; the other
     * rows are the cases that must be filtered out.
     */
    @Test fun wizardOffersOnlyFinishedPatternsAndActiveYarns() = runBlocking {
        patterns.upsert(pattern("p1"))
        patterns.upsert(pattern("p2").copy(isDraft = true))
        yarns.upsert(yarn("y1", "在库"))
        yarns.upsert(yarn("y2", "卖掉的").copy(sold = true))
        yarns.upsert(yarn("y3", "草稿").copy(isDraft = true))
        val wizard = createViewModel(null)
        assertEquals(listOf("p1"), withTimeout(5_000) { wizard.patterns.first { it.isNotEmpty() } }.map { it.id })
        assertEquals(listOf("y1"), withTimeout(5_000) { wizard.yarns.first { it.isNotEmpty() } }.map { it.id })
    }

    /**
     * Waiting for both projects first means the one-element emission that follows can only come
     * from setStatus.
     */
    @Test fun statusFilterListsOnlyThatStatus() = runBlocking {
        projects.upsert(project("a", "进行中的"))
        projects.upsert(project("b", "织完的", ProjectStatus.Completed))
        val list = listViewModel()
        withTimeout(5_000) { list.projects.first { it.size == 2 } }
        list.setStatus(ProjectStatus.Completed)
        assertEquals(listOf("b"), withTimeout(5_000) { list.projects.first { it.size == 1 } }.map { it.id })
    }

    /**
     * The bookmark store sits on the file store, apart from the database, so delete must clear
     * both; the bookmark check is polled because deletion finishes asynchronously.
     */
    @Test fun deleteRemovesTheProjectAndItsBookmarks() = runBlocking {
        projects.upsert(project("a", "要删的"))
        bookmarks.add("a", 3, "袖子")
        listViewModel().delete("a")
        eventually { bookmarks.listByProject("a").takeIf { it.isEmpty() } }
        assertNull(projects.getById("a"))
    }
}
