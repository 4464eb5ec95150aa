/*
 * Runs the pattern import path end to end on a generated PDF. The import view model OCRs the
 * pages, parses title, designer and sizes with the assistant switched off, and saves the pattern
 * and its OCR cache. A second test gives importPatternPdf a text file with a .pdf name and checks
 * that it is refused before anything is copied. Koin is started per test instance to provide the
 * PDF engine and is stopped after each test.
 */
package com.lorlenor.app.ui.pattern

import androidx.navigation.NavHostController
import com.lorlenor.app.pattern.PatternImportDraft
import com.lorlenor.app.pattern.PatternOcrIndexer
import com.lorlenor.shared.domain.service.DeepSeekPatternParser
import com.lorlenor.shared.domain.service.PatternSizesParser
import com.lorlenor.shared.platform.AndroidPdfDocumentEngine
import com.lorlenor.shared.platform.PdfDocumentEngine
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class PatternImportTest : PatternTestSupport() {
    /**
     * The same engine instance is given to Koin and to the OCR indexer.
     */
    private val engine = AndroidPdfDocumentEngine()

    init {
        // Runs for every test, because JUnit builds a new instance per test. stopDi stops Koin
        // afterwards, so the next start does not find it already running.
        startKoin { modules(module { single<PdfDocumentEngine> { engine } }) }
    }

    @After
    fun stopDi() = stopKoin()

    @Test
    fun importedPdfIsOcrParsedAndSaved() {
        // Page one carries the title, designer and yarn lines. Page two holds a size table with
        // chest widths under S, M and L.
        val pdf = makePdf(
            listOf(
                listOf("Cabled Pullover", "Designer :  Anna Berg", "Yarn: DK wool 400g"),
                listOf("Size      S      M      L", "Chest      88      96      104"),
            ),
        )
        val draft = PatternImportDraft().apply { id = "imp1"; pdfPath = pdf.path; title = "Cabled Pullover" }
        val vm = PatternImportViewModel(
            patternRepo, draft, fileStore, DeepSeekPatternParser(aiOffChat),
            PatternOcrIndexer(ocrCache, engine),
        )
        // The view model moves to Review once OCR and parsing finish, and saving waits for that.
        vm.step.awaitValue { it == PatternImportStep.Review }
        vm.save()
        vm.saved.awaitValue { it }

        val saved = runBlocking { patternRepo.getById("imp1") }!!
        assertEquals("Cabled Pullover", saved.title)
        // The padding around the colon in the designer line is expected to be dropped.
        assertEquals("Anna Berg", saved.designer)
        val sizes = PatternSizesParser.parse(saved.sizesJson)
        // The Chest row should come back under the measure 胸围, with M's value beginning with 96
        // and the cm unit.
        assertTrue(sizes.any { it.label == "M" && it.measure == "胸围" && it.value.startsWith("96 cm") })
        assertTrue(ocrCache.loadText("imp1")!!.contains("【第2页】"))
        // Token lists are indexed by page from zero, so index 1 is page two, where 96 was printed.
        assertTrue(ocrCache.loadAllPageTokens("imp1")!![1]!!.any { it.text == "96" })
        // The shared draft must no longer be ready after the save.
        assertFalse(draft.isReady)
    }

    @Test
    fun aFileThatIsNotAPdfIsRefused() = runBlocking {
        val notPdf = File(context.cacheDir, "notes.pdf").apply { writeText("just text") }
        val draft = PatternImportDraft()
        var error: String? = null
        var done = false
        // The done callback runs even on refusal, and the error callback receives the message
        // checked below.
        importPatternPdf(notPdf.path, fileStore, draft, NavHostController(context), { error = it }) { done = true }
        assertEquals("所选文件不是有效 PDF", error)
        assertTrue(done)
        assertFalse(draft.isReady)
        // No PDF may have been copied into the patterns directory.
        assertTrue(File(fileStore.patternsDir()).listFiles().orEmpty().none { it.name.endsWith(".pdf") })
    }
}
