/*
 * Base class for the pattern tests. Each test instance opens the app's database through its driver
 * factory on the Robolectric application, along with the file store, pattern repository and OCR
 * cache built on it. Its init points Dispatchers.Main at an unconfined test dispatcher before any
 * subclass property, such as a view model, is created, and its @After closes the driver and
 * restores Main. Helpers build pattern rows and multi-page PDFs, supply a chat client with the
 * assistant switched off, and block until a condition or flow value arrives within 20 seconds.
 */
package com.lorlenor.app.ui.pattern

import com.lorlenor.shared.data.db.DatabaseDriverFactory
import com.lorlenor.shared.data.db.LorlenorDatabase
import com.lorlenor.shared.data.repository.PatternRepositoryImpl
import com.lorlenor.shared.domain.model.Pattern
import com.lorlenor.shared.domain.service.PatternOcrCache
import com.lorlenor.shared.platform.AndroidAppFileStore
import com.lorlenor.shared.domain.model.RemoteConfig
import com.lorlenor.shared.domain.model.RemoteFeatures
import com.lorlenor.shared.domain.repository.RemoteConfigBlockReason
import com.lorlenor.shared.domain.repository.RemoteConfigRepository
import com.lorlenor.shared.domain.service.DeepSeekChatClient
import com.lorlenor.shared.platform.createHttpClient
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.junit.After
import org.robolectric.RuntimeEnvironment

/** The app's own database, file store and OCR cache on Robolectric, with the main dispatcher set for view models. */
@OptIn(ExperimentalCoroutinesApi::class)
abstract class PatternTestSupport {
    protected val context = RuntimeEnvironment.getApplication()
    /**
     * Kept so closeDatabase can close it. db, and through it the repositories, use this driver.
     */
    private val driver = DatabaseDriverFactory(context).createDriver()
    protected val db = LorlenorDatabase(driver)
    protected val fileStore = AndroidAppFileStore(context)
    protected val patternRepo = PatternRepositoryImpl(db)
    protected val ocrCache = PatternOcrCache(fileStore)

    init {
        // With an unconfined dispatcher, a view model's launches on Main start at once on the
        // calling thread and run until their first suspension.
        Dispatchers.setMain(UnconfinedTestDispatcher())
    }

    @After
    fun closeDatabase() {
        driver.close()
        Dispatchers.resetMain()
    }

    /**
     * A pattern with only id, title, optional style and yarn JSON set. Its pdfPath is just a name,
     * with no file behind it.
     */
    protected fun pattern(id: String, title: String, style: String? = null, yarnJson: String? = null) = Pattern(
        id = id, title = title, pdfPath = "$id.pdf", style = style, colorTags = null, season = null, difficulty = null,
        knittedBefore = false, yarnRequirementsJson = yarnJson, stitchTags = null, structureNotes = null,
        sizesJson = null, gaugeText = null, createdAt = 1, updatedAt = 1,
    )

    /** A PDF with one page per list entry, each printing its lines in Helvetica. */
    protected fun makePdf(pages: List<List<String>>): File {
        // Named by the pages' hash, so equal page lists reuse and overwrite the same file.
        val file = File(context.cacheDir, "test-${pages.hashCode()}.pdf")
        PDDocument().use { doc ->
            for (lines in pages) {
                val page = PDPage().also(doc::addPage)
                PDPageContentStream(doc, page).use { text ->
                    text.beginText()
                    // Helvetica is a standard 14 font, so no font file is embedded, but the lines
                    // must use characters it can encode.
                    text.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 24f)
                    // Text starts 72 points from the left and 700 up, and after each line the
                    // cursor moves 40 points down.
                    text.newLineAtOffset(72f, 700f)
                    lines.forEach { text.showText(it); text.newLineAtOffset(0f, -40f) }
                    text.endText()
                }
            }
            // Saved inside use, before the document is closed.
            doc.save(file)
        }
        return file
    }

    /** The assistant switched off, so parsing and highlighting stay local and no request leaves the machine. */
    protected val aiOffChat = DeepSeekChatClient(
        createHttpClient(),
        object : RemoteConfigRepository {
            // Only the assistant flag is set; the other config fields keep their defaults.
            override val config = MutableStateFlow(RemoteConfig(features = RemoteFeatures(aiAssistantEnabled = false)))
            override val blockReason = MutableStateFlow<RemoteConfigBlockReason?>(null)
            // refresh does nothing, so the config stays fixed for the whole test.
            override suspend fun refresh(force: Boolean) = Unit
        },
    )

    /**
     * Polls every 50 ms for up to 20 seconds. The two-argument check call resolves to the standard
     * library's check, which throws IllegalStateException once time runs out.
     */
    protected fun eventually(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!check()) {
            check(System.currentTimeMillis() < end) { "condition not met in 20 s" }
            Thread.sleep(50)
        }
    }

    /**
     * Blocks until the flow emits a value meeting predicate. A StateFlow's current value counts at
     * once, and after 20 seconds withTimeout throws.
     */
    protected fun <T> Flow<T>.awaitValue(predicate: (T) -> Boolean): T =
        runBlocking { withTimeout(20_000) { first(predicate) } }
}
