/*
 * Persists OCR output per pattern as files under the store's OCR directory: the page text as plain
 * text, and one JSON document holding the token lists of all pages. Tokens are saved inside a
 * versioned wrapper and read back as a map keyed by page index. The presence of the tokens file
 * alone decides whether a cache exists. Deleting a cache also removes the highlight files that
 * share the pattern's prefix.
 */
package com.lorlenor.shared.domain.service

import com.lorlenor.shared.platform.AppFileStore
import kotlinx.serialization.json.Json

/**
 * Stores OCR results in the app's OCR patterns directory:
 *   {id}_text.txt   — full page text
 *   {id}_tokens.json — all pages' OCR tokens
 *   {id}_hl_*       — highlight files, removed together with the cache
 */
class PatternOcrCache(
    private val fileStore: AppFileStore,
) {
    /**
     * ignoreUnknownKeys lets files with extra fields still decode, and encodeDefaults writes empty
     * token lists out explicitly.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    fun textPath(patternId: String): String = "${fileStore.patternsOcrDir()}/${patternId}_text.txt"
    fun tokensPath(patternId: String): String = "${fileStore.patternsOcrDir()}/${patternId}_tokens.json"
    fun highlightsDir(): String = fileStore.patternsOcrDir()

    fun readFile(absolutePath: String): String? = fileStore.readTextFile(absolutePath)

    fun writeFile(absolutePath: String, content: String) {
        fileStore.writeTextFile(absolutePath, content)
    }

    /**
     * Only the tokens file is checked, so a saved text file on its own does not make this true.
     */
    fun hasCache(patternId: String): Boolean = fileStore.fileExists(tokensPath(patternId))

    fun saveText(patternId: String, ocrText: String) {
        fileStore.writeTextFile(textPath(patternId), ocrText)
    }

    fun loadText(patternId: String): String? = fileStore.readTextFile(textPath(patternId))

    fun saveTokens(patternId: String, pages: List<PatternOcrPageTokens>) {
        // File format version 1
        val file = PatternOcrTokensFile(
            1,
            patternId,
            pages.size,
            pages,
        )
        fileStore.writeTextFile(tokensPath(patternId), json.encodeToString(PatternOcrTokensFile.serializer(), file))
    }

    fun loadAllPageTokens(patternId: String): Map<Int, List<OcrToken>>? {
        val raw = fileStore.readTextFile(tokensPath(patternId)) ?: return null
        // Any decode failure, such as corrupt or mismatched JSON, yields null, the same result as
        // a missing file.
        return runCatching {
            val file = json.decodeFromString(PatternOcrTokensFile.serializer(), raw)
            // If two pages share a pageIndex, associate keeps the later one.
            file.pages.associate { it.pageIndex to it.toOcrTokens() }
        }.getOrNull()
    }

    /**
     * Rereads and parses the whole file on every call. A missing file, bad JSON or an absent page
     * all give an empty list.
     */
    fun loadPageTokens(patternId: String, pageIndex: Int): List<OcrToken> =
        loadAllPageTokens(patternId)?.get(pageIndex).orEmpty()

    fun deleteCache(patternId: String) {
        fileStore.deleteIfExists(textPath(patternId))
        fileStore.deleteIfExists(tokensPath(patternId))
        fileStore.deleteFilesWithPrefix(highlightsDir(), "${patternId}_hl_")
    }
}

fun List<OcrToken>.toPageTokens(pageIndex: Int): PatternOcrPageTokens =
    PatternOcrPageTokens(pageIndex, map { PatternOcrTokenDto.from(it) })
