/*
 * Builds, per pattern and selected size label, a document-wide list of size-value hits, then
 * places those hits on one page's OCR tokens to get highlight rectangles. debugForPage drives the
 * flow through getOrBuildIndex, which tries the in-memory maps first, then the JSON index file,
 * and only then builds the hits. A build prefers the AI parser's hits after sanitizing them and
 * otherwise falls back to local row parsing with layout detection. Each build is written to both
 * file and memory, so later pages reuse it. invalidateMemory clears only the memory maps, so the
 * files are read again on the next call.
 */
package com.lorlenor.shared.domain.service

import kotlinx.serialization.json.Json

/**
 * 编号识别入口：
 * - 有 DeepSeek：使用大模型识别结果（过滤后）；
 * - 无 DeepSeek 或无结果：本地行解析。
 *
 * tokensByPage：OCR 结果（OcrToken），空间定位与编号识别共用同一份数据。
 */
class SizeHighlightService(
    private val ocrCache: PatternOcrCache,
    private val aiParser: DeepSeekSizeHighlightParser,
) {
    /**
     * ignoreUnknownKeys lets index files with extra fields still decode, and encodeDefaults writes
     * every field of SizeHighlightIndexFile.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * Both maps use the cacheKey format and are always written together, so a key in memoryIndex
     * normally has a matching source.
     */
    private val memoryIndex = mutableMapOf<String, List<SizeHighlightHit>>()
    private val memorySource = mutableMapOf<String, SizeHighlightSource>()

    suspend fun highlightsForPage(
        patternId: String,
        pageIndex: Int,
        context: SizeHighlightContext,
        tokensByPage: Map<Int, List<OcrToken>>,
    ): List<SizeHighlightRect> {
        return debugForPage(patternId, pageIndex, context, tokensByPage).locatedRects
    }

    suspend fun debugForPage(
        patternId: String,
        pageIndex: Int,
        context: SizeHighlightContext,
        tokensByPage: Map<Int, List<OcrToken>>,
    ): SizeHighlightPageDebug {
        // Without size labels or a selected label, nothing is built or cached, and the empty
        // result is reported as Local.
        if (context.sizeLabels.isEmpty() || context.selectedLabel.isBlank()) {
            return SizeHighlightPageDebug(
                source = SizeHighlightSource.Local,
                pageHits = emptyList(),
                locatedRects = emptyList(),
            )
        }

        val built = getOrBuildIndex(patternId, context, tokensByPage)
        // pageHits is kept only for debugging, while the locator receives every hit in the index
        // and is given the page index separately.
        val indexHits = built.hits.filter { it.pageIndex == pageIndex }
        val pageTokens = tokensByPage[pageIndex].orEmpty()
        val located = SizeHighlightLocator.locateOnPage(
            hits = built.hits,
            pageIndex = pageIndex,
            tokens = pageTokens,
            excludeValues = context.excludeValues,
            measuresForSelected = context.measuresForSelected,
        )

        return SizeHighlightPageDebug(
            source = built.source,
            pageHits = indexHits,
            locatedRects = located,
        )
    }

    private suspend fun getOrBuildIndex(
        patternId: String,
        context: SizeHighlightContext,
        tokensByPage: Map<Int, List<OcrToken>>,
    ): BuiltIndex {
        // Trimming and upper-casing mean "m " and "M" share one entry, for example "p1:M".
        val key = cacheKey(patternId, context.selectedLabel)
        memoryIndex[key]?.let {
            return BuiltIndex(memorySource[key] ?: SizeHighlightSource.Local, it)
        }

        // A file that loads is promoted into memory. loadIndexFile returns null for unreadable or
        // older-version files, which forces a rebuild.
        loadIndexFile(patternId, context.selectedLabel)?.let { file ->
            memoryIndex[key] = file.hits
            memorySource[key] = file.sourceEnum()
            return BuiltIndex(file.sourceEnum(), file.hits)
        }

        val ocrText = resolveOcrText(patternId, tokensByPage)
        val hits: List<SizeHighlightHit>
        val source: SizeHighlightSource

        // Both a null and an empty AI result fall through to the local path. If sanitizing then
        // removes every AI hit, the source stays DeepSeek and the empty list is still cached.
        val aiHits = if (aiParser.isEnabled() && ocrText.isNotBlank()) {
            aiParser.parse(ocrText, context)
        } else {
            null
        }

        if (!aiHits.isNullOrEmpty()) {
            source = SizeHighlightSource.DeepSeek
            hits = sanitizeAiHits(aiHits, context)
        } else {
            source = SizeHighlightSource.Local
            val docLayout = SizeLayoutDetector.detectFromDocument(
                tokensByPage = tokensByPage,
                selectedLabel = context.selectedLabel,
                candidateLabels = context.sizeLabels,
            )
            val localHits = buildLocalIndex(context, tokensByPage, docLayout)
            hits = filterExcluded(localHits, context)
        }

        // Hits are persisted even when empty, so a later call loads that empty index instead of
        // rebuilding it.
        saveIndexFile(patternId, context.selectedLabel, source, hits)
        memoryIndex[key] = hits
        memorySource[key] = source
        return BuiltIndex(source, hits)
    }

    private fun resolveOcrText(
        patternId: String,
        tokensByPage: Map<Int, List<OcrToken>>,
    ): String {
        val cached = ocrCache.loadText(patternId)?.trim().orEmpty()
        // Cached text is used only if it carries the page marker that the fallback below also
        // produces.
        if (cached.isNotBlank() && cached.contains("【第")) return cached

        // 回退：用各页 tokens 拼多页文本
        if (tokensByPage.isEmpty()) return cached
        val builder = StringBuilder()
        // Pages are emitted in ascending index order with one-based markers, so index 0 becomes
        // "【第1页】". Tokens are ordered by vertical center and then by left edge, and joined into
        // one line per page.
        tokensByPage.keys.sorted().forEach { pageIndex ->
            builder.append("【第${pageIndex + 1}页】").append('\n')
            val line = tokensByPage[pageIndex].orEmpty()
                .sortedWith(compareBy({ (it.top + it.bottom) / 2f }, { it.left }))
                .joinToString(" ") { it.text.trim() }
                .trim()
            builder.append(line).append('\n')
            builder.append('\n')
        }
        return builder.toString().trim()
    }

    private fun sanitizeAiHits(
        hits: List<SizeHighlightHit>,
        context: SizeHighlightContext,
    ): List<SizeHighlightHit> {
        val selected = context.selectedLabel.trim()
        val allowedValues = context.measuresForSelected.map { it.value }.toSet()
        return hits
            .map { it.copy(text = it.text.trim()) }
            .filter { it.text.isNotBlank() }
            .filter { hit ->
                val number = SizeNumberHighlighter.extractPrimaryNumber(hit.text)
                // A hit with no number survives only if it is the selected label itself. A number
                // is dropped only when it is excluded and also not one of the selected size's
                // measure values.
                when {
                    number == null -> hit.text.equals(selected, ignoreCase = true)
                    number in context.excludeValues && number !in allowedValues -> false
                    else -> true
                }
            }
            .distinctBy { "${it.pageIndex}:${SizeNumberHighlighter.extractPrimaryNumber(it.text) ?: it.text}:${it.context}" }
    }

    private fun buildLocalIndex(
        context: SizeHighlightContext,
        tokensByPage: Map<Int, List<OcrToken>>,
        documentLayout: SizePageLayout?,
    ): List<SizeHighlightHit> {
        val hits = mutableListOf<SizeHighlightHit>()
        tokensByPage.forEach { (pageIndex, tokens) ->
            val rows = SizeNumberHighlighter.clusterLinesPublic(tokens)
            // Candidate labels come from the document layout's headers when one exists. If
            // page-level detection returns null, the document layout is used instead.
            val layout = SizeLayoutDetector.detectFromLines(
                lines = rows,
                selectedLabel = context.selectedLabel,
                candidateLabels = documentLayout?.headerLabels ?: context.sizeLabels,
            ) ?: documentLayout
            val rects = SizeNumberHighlighter.findHighlights(
                tokens = tokens,
                context = context,
                pageLayout = layout,
            )
            rects.forEach { rect ->
                val matched = context.measuresForSelected.find { m -> m.value == rect.text }
                hits += SizeHighlightHit(
                    pageIndex = pageIndex,
                    text = rect.text,
                    context = matched?.measure.orEmpty(),
                )
            }
        }
        return hits.distinctBy { "${it.pageIndex}:${it.text}:${it.context}" }
    }

    private fun filterExcluded(
        hits: List<SizeHighlightHit>,
        context: SizeHighlightContext,
    ): List<SizeHighlightHit> {
        val allowedValues = context.measuresForSelected.map { it.value }.toSet()
        val selected = context.selectedLabel.trim()
        return hits.filter { hit ->
            val number = SizeNumberHighlighter.extractPrimaryNumber(hit.text)
            if (number == null) {
                return@filter hit.text.equals(selected, ignoreCase = true)
            }
            when {
                number in allowedValues -> true
                number in context.excludeValues -> false
                number.length == 1 -> false
                hit.context.isBlank() -> false
                else -> true
            }
        }
    }

    private fun cacheKey(patternId: String, sizeLabel: String): String =
        "$patternId:${sizeLabel.trim().uppercase()}"

    private fun indexPath(patternId: String, sizeLabel: String): String {
        // The label is made file-name-friendly, so "XL/2" becomes "XL_2", and a blank label maps
        // to "default".
        val safe = sizeLabel.trim().uppercase().replace(Regex("[^A-Za-z0-9_-]"), "_")
            .ifBlank { "default" }
        return "${ocrCache.highlightsDir()}/${patternId}_hl_$safe.json"
    }

    private fun loadIndexFile(patternId: String, sizeLabel: String): SizeHighlightIndexFile? {
        val text = ocrCache.readFile(indexPath(patternId, sizeLabel)) ?: return null
        // A decode failure or a version below INDEX_VERSION yields null, so the caller rebuilds
        // the index and overwrites the file.
        return runCatching {
            json.decodeFromString(SizeHighlightIndexFile.serializer(), text)
        }.getOrNull()?.takeIf { it.version >= INDEX_VERSION }
    }

    private fun saveIndexFile(
        patternId: String,
        sizeLabel: String,
        source: SizeHighlightSource,
        hits: List<SizeHighlightHit>,
    ) {
        val file = SizeHighlightIndexFile(
            version = INDEX_VERSION,
            patternId = patternId,
            sizeLabel = sizeLabel,
            source = source.name,
            hits = hits,
        )
        ocrCache.writeFile(
            indexPath(patternId, sizeLabel),
            json.encodeToString(SizeHighlightIndexFile.serializer(), file),
        )
    }

    /**
     * Matching on the "$patternId:" prefix removes every size label of that pattern. Index files
     * are left on disk.
     */
    fun invalidateMemory(patternId: String? = null) {
        if (patternId == null) {
            memoryIndex.clear()
            memorySource.clear()
        } else {
            memoryIndex.keys.removeAll { it.startsWith("$patternId:") }
            memorySource.keys.removeAll { it.startsWith("$patternId:") }
        }
    }

    companion object {
        /**
         * Raising this value makes every existing index file fail the version check in
         * loadIndexFile.
         */
        private const val INDEX_VERSION = 5
    }

    private data class BuiltIndex(
        val source: SizeHighlightSource,
        val hits: List<SizeHighlightHit>,
    )
}
