/*
 * Exercises the pattern reader view model on generated two-page PDFs: page navigation with saved
 * progress, saving a crop as a pattern image, per-project rulers and notes, and highlighting the
 * selected size's numbers. Each reader is registered in a ViewModelStore so the teardown can clear
 * them all. Reopening is tested by building a second reader on the same ids and checking that it
 * restores what the first wrote. Writes happen in the background, so tests poll the repositories
 * with eventually before reopening.
 */
package com.lorlenor.app.ui.pattern

import com.lorlenor.app.pattern.PatternOcrIndexer
import com.lorlenor.shared.data.repository.ProjectRepositoryImpl
import com.lorlenor.shared.domain.model.PatternSizeEntry
import com.lorlenor.shared.domain.model.Project
import com.lorlenor.shared.domain.model.ProjectBookmarkStore
import com.lorlenor.shared.domain.model.ProjectStatus
import com.lorlenor.shared.domain.service.PatternSizesParser
import com.lorlenor.shared.domain.service.DeepSeekSizeHighlightParser
import com.lorlenor.shared.domain.service.SizeHighlightService
import com.lorlenor.shared.platform.AndroidPdfDocumentEngine
import com.lorlenor.shared.platform.PdfDocumentEngine
import java.io.File
import kotlinx.coroutines.runBlocking
import androidx.lifecycle.ViewModelStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PatternReaderTest : PatternTestSupport() {
    /**
     * Shared by Koin, the readers and their OCR indexer.
     */
    private val engine = AndroidPdfDocumentEngine()
    private val projectRepo = ProjectRepositoryImpl(db)
    /**
     * Page two holds a size table with chest values 88, 96 and 104 under S, M and L.
     */
    private val twoPages = listOf(listOf("Cabled Pullover", "Cast on"), listOf("Size  S  M  L", "Chest  88  96  104"))

    init {
        startKoin { modules(module { single<PdfDocumentEngine> { engine } }) }
    }

    /**
     * Holds every reader a test creates, so stopDi can clear them.
     */
    private val viewModels = ViewModelStore()

    /** Runs before the database closes: the readers stop, and a state write still under way finishes. */
    @After
    fun stopDi() {
        // JUnit 4 runs a subclass's @After methods before the superclass's, so this happens while
        // closeDatabase has not yet closed the driver.
        viewModels.clear()
        Thread.sleep(300)
        stopKoin()
    }

    /**
     * Wires a reader to the shared cache, engine and file store. It stores each reader under
     * reader0, reader1 and so on, numbered by the store's current size, so every reader gets its
     * own key.
     */
    private fun reader(patternId: String, projectId: String? = null) = PatternReaderViewModel(
        patternRepo, projectRepo, engine, ocrCache, PatternOcrIndexer(ocrCache, engine),
        SizeHighlightService(ocrCache, DeepSeekSizeHighlightParser(aiOffChat)), ProjectBookmarkStore(fileStore), fileStore,
        patternId, projectId,
    ).also { viewModels.put("reader${viewModels.keys().size}", it) }

    private fun savedPattern(id: String) = runBlocking {
        // The pattern points at a fresh PDF of twoPages, so the reader has real pages to render.
        patternRepo.upsert(pattern(id, "Cabled Pullover").copy(pdfPath = makePdf(twoPages).path))
    }

    @Test
    fun opensPagesAndRestoresThePage() {
        savedPattern("r1")
        val first = reader("r1")
        // A non-null image means page 0 has rendered.
        first.pageImage.awaitValue { it != null }
        assertEquals(2, first.pageCount.value)
        first.nextPage()
        first.pageIndex.awaitValue { it == 1 }
        // Progress is saved asynchronously, so it is polled before a second reader opens.
        eventually { runBlocking { patternRepo.getProgress("r1")?.currentPage == 1 } }

        val reopened = reader("r1")
        reopened.pageImage.awaitValue { it != null }
        // A fresh reader on the same pattern opens at the saved page 1, not at 0.
        assertEquals(1, reopened.pageIndex.value)
    }

    @Test
    fun cropIsSavedAsAPatternImage() {
        savedPattern("r2")
        val vm = reader("r2")
        vm.pageImage.awaitValue { it != null }
        // The crop bounds are fractions of the page, each between 0 and 1.
        vm.saveCropAsPatternImage(0.1f, 0.05f, 0.9f, 0.3f)
        eventually { runBlocking { patternRepo.getById("r2")!!.imagePaths.isNotEmpty() } }

        val saved = runBlocking { patternRepo.getById("r2")!! }
        val png = File(saved.imagePaths.single())
        // The first saved image also becomes the cover.
        assertEquals(png.path, saved.coverImagePath)
        assertTrue(png.parent == File(fileStore.patternsDir()).path && png.name.endsWith(".png") && png.length() > 0)
        // Masking with 0xFF turns Kotlin's signed bytes into 0 to 255 before they are compared
        // with the fixed header bytes.
        assertEquals(listOf(0x89, 0x50, 0x4E, 0x47), png.readBytes().take(4).map { it.toInt() and 0xFF })
    }

    private fun savedProject(id: String, patternId: String) = runBlocking {
        // Chest sizes S, M and L with values 88, 96 and 104, matching page two's table.
        val sizes = listOf("S" to "88", "M" to "96", "L" to "104").map { (l, v) -> PatternSizeEntry(l, v, "Chest") }
        patternRepo.upsert(
            pattern(patternId, "Cabled Pullover").copy(pdfPath = makePdf(twoPages).path, sizesJson = PatternSizesParser.toJson(sizes)),
        )
        // The project selects size M, which the highlight test relies on.
        projectRepo.upsert(
            Project(
                id = id, name = "Pullover", patternId = patternId, needleMm = null, selectedSizeLabel = "M",
                status = ProjectStatus.Active, progressPercent = null, notes = null, yarnIds = emptyList(), createdAt = 1, updatedAt = 1,
            ),
        )
    }

    @Test
    fun rulerAndNoteSurviveReopeningInProjectMode() {
        savedProject("p3", "r3")
        val first = reader("r3", "p3")
        first.pageImage.awaitValue { it != null }
        first.addRuler(horizontal = true)
        // The note's surrounding spaces are expected to be trimmed when it is stored.
        first.addAnnotation(0.4f, 0.6f, " decrease here ")
        first.annotations.awaitValue { it.isNotEmpty() }
        // Reader state is written asynchronously. The ruler pages appearing shows the write
        // reached the database.
        eventually { runBlocking { projectRepo.getReaderState("p3")?.rulerPages?.isNotEmpty() == true } }

        val reopened = reader("r3", "p3")
        reopened.pageImage.awaitValue { it != null }
        assertEquals(listOf("decrease here"), reopened.annotations.awaitValue { it.isNotEmpty() }.map { it.note })
        assertEquals(first.rulers.value, reopened.rulers.value)
        // The reopened reader has rulers switched on, with exactly the one horizontal ruler.
        assertTrue(reopened.rulerEnabled.value && reopened.rulers.value.single().isHorizontal)
    }

    @Test
    fun sizeHighlightMarksTheSelectedSizesNumber() {
        savedProject("p4", "r4")
        val vm = reader("r4", "p4")
        vm.pageImage.awaitValue { it != null }
        vm.nextPage()
        vm.pageIndex.awaitValue { it == 1 }
        // Page two has the size row. With M selected, only the 96 tokens are marked, and distinct
        // folds repeats of that text into one.
        assertEquals(listOf("96"), vm.sizeHighlights.awaitValue { it.isNotEmpty() }.map { it.text }.distinct())
    }
}
