/*
 * Exercises the file-backed stores over an in-memory file map. Each test writes through one store
 * instance and reads through a fresh instance on the same map, so only what was persisted as text
 * survives. The tricky string mixes quotes, a backslash and a newline to check that each store
 * escapes them in what it writes.
 */
package com.lorlenor.shared.domain.model

import com.lorlenor.shared.domain.service.OcrToken
import com.lorlenor.shared.domain.service.PatternOcrCache
import com.lorlenor.shared.domain.service.toPageTokens
import com.lorlenor.shared.platform.AppFileStore
import com.lorlenor.shared.platform.ImportedFile
import org.junit.Assert.assertEquals
import org.junit.Test

/** Keeps text files in a map; the stores here only read, write and delete text files. */
private class MemoryFileStore : AppFileStore {
    /**
     * Maps absolute path to content; the OCR cache test reads its keys directly to check that
     * nothing is left after deletion.
     */
    val files = mutableMapOf<String, String>()
    override fun patternsDir() = "/p"
    override fun patternsOcrDir() = "/p/ocr"
    override fun yarnsDir() = "/y"
    override fun yarnlibDir() = "/lib"
    override fun cacheDir() = "/c"
    override fun importFile(sourceUriOrPath: String, subdir: String, preferredFileName: String?): ImportedFile = error("unused")
    override fun readTextFile(absolutePath: String) = files[absolutePath]
    override fun writeTextFile(absolutePath: String, content: String) { files[absolutePath] = content }
    override fun writeBytes(absolutePath: String, bytes: ByteArray) = error("unused")
    override fun fileExists(absolutePath: String) = absolutePath in files
    override fun deleteIfExists(absolutePath: String) { files.remove(absolutePath) }
    /**
     * Removes every key that starts with the directory, a slash and the prefix joined, which also
     * catches files in subfolders whose names begin with the prefix.
     */
    override fun deleteFilesWithPrefix(directory: String, namePrefix: String) { files.keys.removeAll { it.startsWith("$directory/$namePrefix") } }
    override fun looksLikePdf(absolutePath: String) = false
    override fun resolveDisplayName(sourceUriOrPath: String) = sourceUriOrPath
}

class StoresTest {
    private val files = MemoryFileStore()
    /**
     * Characters that a stored text format must escape to read them back intact.
     */
    private val tricky = "引号\"与\\反斜杠\n换行"

    @Test fun customStitchesSurviveAReload() {
        // One tutorial URL is blank and is expected to be dropped on create.
        val created = CustomStitchStore(files).create(" 麻花 ", abbr = "C6", summary = tricky, imagePaths = listOf("a.jpg"), tutorialUrls = listOf("https://x", " "))
        val reloaded = CustomStitchStore(files)
        assertEquals(listOf(created), reloaded.list())
        assertEquals(listOf("https://x"), created.tutorialUrls)
        // Alias lookup ignores case: "c6" finds the stitch saved with abbreviation "C6".
        assertEquals(created, reloaded.findByNameOrAlias("c6"))
    }

    @Test fun pathsWithABracketSurviveAReload() {
        // Square brackets in paths and URLs must not break the stored format.
        val stitch = CustomStitchStore(files).create("桂花针", imagePaths = listOf("/s/图[1].jpg"), tutorialUrls = listOf("https://x/a[1]"))
        val motif = MotifStore(files).addFromColorwork("b", "/tmp/chart[1].png", MotifColorworkData(1, 1, listOf(0), listOf(MotifColorworkSlot(1, -1))))
        assertEquals(listOf(stitch), CustomStitchStore(files).list())
        assertEquals(listOf(motif), MotifStore(files).list())
    }

    @Test fun needlesAreSummarisedPerSize() {
        val store = NeedleInventoryStore(files)
        store.add(4.0, NeedleKind.Straight, quantity = 0)
        store.add(3.5, NeedleKind.Circular, lengthCm = 80.0, note = tricky, quantity = 2)
        store.add(4.0, NeedleKind.Circular)
        // One triple per size, in ascending millimetre order even though 4.0 was added first.
        assertEquals(listOf(Triple(3.5, 2, 0), Triple(4.0, 1, 1)), NeedleInventoryStore(files).summaryByMm())
        // The note belongs to the 3.5 mm needle, so list() does not return needles in insertion
        // order.
        assertEquals(tricky, NeedleInventoryStore(files).list().first().note)
    }

    @Test fun bookmarkReplacesTheSamePageAndDefaultsItsName() {
        val store = ProjectBookmarkStore(files)
        store.add("p1", 2, "旧")
        store.add("p1", 2, " ")
        store.add("p2", 0, tricky)
        // Adding to page 2 of p1 twice keeps one bookmark, and a blank name falls back to a
        // one-based label, 第 3 页 for page index 2.
        assertEquals(listOf("第 3 页"), ProjectBookmarkStore(files).listByProject("p1").map { it.name })
        assertEquals(tricky, ProjectBookmarkStore(files).find("p2", 0)!!.name)
    }

    @Test fun savedReportsKeepTheirPages() {
        val store = SavedReportStore(files)
        val pages = listOf(ReportPage("封面", tricky, "注"), ReportPage("第二页", "b"))
        val saved = store.save(ReportKind.Knit, "2026", tricky, pages)
        val reloaded = SavedReportStore(files).list(ReportKind.Knit).single()
        assertEquals(saved, reloaded)
        // The reloaded report equals the saved one and still yields the same pages, escaped text
        // included.
        assertEquals(pages, store.pagesOf(reloaded))
        // Listing is per report kind, so a Knit report does not show under YarnInbound.
        assertEquals(emptyList<SavedPeriodReport>(), store.list(ReportKind.YarnInbound))
    }

    @Test fun yarnLibFavouritesAndNewMarksPersist() {
        val store = YarnLibUserStore(files)
        // toggleFavorite returns the new state, true after the first toggle.
        assertEquals(true, store.toggleFavorite("v", "p"))
        store.bootstrapSeenIfNeeded(listOf("v/p"))
        val reloaded = YarnLibUserStore(files)
        // This second bootstrap, on a reloaded store, leaves v/q new, so it does not mark every
        // key passed in as seen once marks already exist.
        reloaded.bootstrapSeenIfNeeded(listOf("v/p", "v/q"))
        assertEquals(listOf(true, false, true), listOf(reloaded.isFavorite("v", "p"), reloaded.isNew("v/p"), reloaded.isNew("v/q")))
    }

    @Test fun colorworkMotifKeepsItsGridUntilDeleted() {
        val store = MotifStore(files)
        val data = MotifColorworkData(2, 1, listOf(0, 1), listOf(MotifColorworkSlot(1, -1, label = tricky), MotifColorworkSlot(2, 0xFF000000.toInt())))
        // The fake store cannot import files, so the original chart path is kept.
        val motif = store.addFromColorwork(" ", "/tmp/chart.png", data, textInstructions = tricky)
        val reloaded = MotifStore(files)
        assertEquals(listOf(motif), reloaded.list())
        assertEquals(listOf("/tmp/chart.png"), motif.chartImagePaths)
        // The colour grid is loaded by motif id apart from the motif list, and after delete it
        // comes back null.
        assertEquals(data, reloaded.loadColorworkData(motif.id))
        reloaded.delete(motif.id)
        assertEquals(null, reloaded.loadColorworkData(motif.id))
    }

    @Test fun ocrCacheKeepsPageTokensUntilDeleted() {
        val cache = PatternOcrCache(files)
        val page2 = listOf(OcrToken("S", 1f, 2f, 3f, 4f), OcrToken(tricky, 5f, 6f, 7f, 8f))
        cache.saveTokens("pt", listOf(page2.toPageTokens(2)))
        cache.saveText("pt", tricky)
        // A highlights file named after the pattern id is written by hand, so deleteCache is
        // checked against it too.
        cache.writeFile("${cache.highlightsDir()}/pt_hl_M.json", "{}")
        assertEquals(page2, PatternOcrCache(files).loadPageTokens("pt", 2))
        // A page with no saved tokens gives an empty list, not null.
        assertEquals(emptyList<OcrToken>(), cache.loadPageTokens("pt", 0))
        cache.deleteCache("pt")
        // After deleteCache the tokens, the text and the highlight file are all gone from the map.
        assertEquals(listOf(false, emptySet<String>()), listOf(cache.hasCache("pt"), files.files.keys))
    }
}
