/*
 * Builds a pattern's OCR cache: whole-book text, supplied or recognised, is saved first, then
 * word-level tokens for every page. Progress fractions climb from 0.05 to 0.88 alongside text
 * labels. ensureCache runs the build only when no cache exists.
 */
package com.lorlenor.app.pattern

import com.lorlenor.app.platform.PdfRegionOcr
import com.lorlenor.shared.domain.service.PatternOcrCache
import com.lorlenor.shared.domain.service.toPageTokens
import com.lorlenor.shared.platform.PdfDocumentEngine
import kotlin.coroutines.cancellation.CancellationException

/**
 * 构建整本 OCR 文本与每页词级坐标，并写入缓存。
 */
class PatternOcrIndexer(
    private val ocrCache: PatternOcrCache,
    private val pdfEngine: PdfDocumentEngine,
) {
    suspend fun buildAndSave(
        patternId: String,
        pdfPath: String,
        ocrText: String? = null,
        maxWidthPx: Int = 1400,
        onProgressLabel: ((String) -> Unit)? = null,
        onProgressFraction: ((Float) -> Unit)? = null,
    ): String {
        // Supplied text is used only when it has non-whitespace content; null or blank text starts
        // a full OCR run.
        val fullText = if (!ocrText.isNullOrBlank()) {
            ocrText
        } else {
            onProgressLabel?.invoke("正在整本 OCR…")
            onProgressFraction?.invoke(0.05f)
            PdfRegionOcr.recognizeDocument(
                pdfPath,
                maxWidthPx,
                null,
                { page, total ->
                    onProgressLabel?.invoke("OCR 第 ${page + 1} / $total 页…")
                    // Maps pages onto 0.05–0.50: page index 4 of 10 gives 0.05 + 0.45 × 5 / 10 =
                    // 0.275; coerceAtLeast avoids dividing by a zero total.
                    val pageFraction = 0.05f + 0.45f * (page + 1) / total.coerceAtLeast(1)
                    onProgressFraction?.invoke(pageFraction)
                },
            )
        }
        ocrCache.saveText(patternId, fullText)
        onProgressFraction?.invoke(0.52f)

        // The session supplies only the page count, and finally closes it even if token
        // recognition throws.
        val session = pdfEngine.open(pdfPath) ?: error("无法打开 PDF")
        try {
            val total = session.pageCount
            val pages = buildList {
                for (p in 0 until total) {
                    onProgressLabel?.invoke("识别坐标 第 ${p + 1} / $total 页…")
                    // The second pass spans 0.52–0.85: page index 1 of 3 gives 0.52 + 0.33 × 2 / 3
                    // = 0.74.
                    onProgressFraction?.invoke(0.52f + 0.33f * (p + 1) / total.coerceAtLeast(1))
                    val tokens = PdfRegionOcr.recognizePageTokens(pdfPath, p, maxWidthPx)
                    add(tokens.toPageTokens(p))
                }
            }
            ocrCache.saveTokens(patternId, pages)
        } finally {
            session.close()
        }
        onProgressFraction?.invoke(0.88f)
        return fullText
    }

    /** 确保已有整本 OCR 缓存。 */
    suspend fun ensureCache(
        patternId: String,
        pdfPath: String,
        onProgress: ((String) -> Unit)? = null,
    ): Boolean {
        if (ocrCache.hasCache(patternId)) return true
        return try {
            buildAndSave(patternId, pdfPath, onProgressLabel = onProgress)
            true
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            false
        }
    }
}
