/*
 * Runs ML Kit Chinese text recognition on rendered PDF pages and returns one of three results: the
 * text inside a rectangle on one page, a labelled text dump of the leading pages, or word tokens
 * with page-relative bounds. Each public function opens a session from the Koin-provided
 * PdfDocumentEngine and renders pages to ARGB pixel arrays. It copies the pixels into a Bitmap and
 * passes that to a private helper, which turns ML Kit's success and failure listeners into a
 * suspend result. Sessions are closed in finally blocks, and bitmaps are recycled once recognition
 * finishes. A null session or page, or a failed recognition, yields an empty result rather than an
 * error.
 */
package com.lorlenor.app.platform

import android.graphics.Bitmap
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import com.lorlenor.shared.domain.service.OcrToken
import com.lorlenor.shared.platform.PdfDocumentEngine
import kotlin.coroutines.resume
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

object PdfRegionOcr : KoinComponent {
    /**
     * Edges are fractions of the page, and their order does not matter because min and max sort
     * them before clamping to 0..1.
     */
    suspend fun recognize(
        pdfAbsolutePath: String,
        pageIndex: Int,
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
    ): String = withContext(Dispatchers.Default) {
        val engine = get<PdfDocumentEngine>()
        val session = engine.open(pdfAbsolutePath) ?: return@withContext ""
        try {
            val page = session.renderPage(pageIndex = pageIndex, targetWidthPx = 1600) ?: return@withContext ""
            val l = min(left, right).coerceIn(0f, 1f)
            val t = min(top, bottom).coerceIn(0f, 1f)
            val r = max(left, right).coerceIn(0f, 1f)
            val b = max(top, bottom).coerceIn(0f, 1f)
            // A region under 1% of the page in either direction returns empty; for example, left
            // 0.2 and right 0.205 give a width of 0.005.
            if (r - l < 0.01f || b - t < 0.01f) return@withContext ""

            // With a 1600 px page, l 0.25 and r 0.75 give x 400 and w 800. The width is capped at
            // page.width - x so the crop stays inside the bitmap.
            val x = (l * page.width).toInt().coerceIn(0, page.width - 1)
            val y = (t * page.height).toInt().coerceIn(0, page.height - 1)
            val w = ((r - l) * page.width).toInt().coerceAtLeast(1).coerceAtMost(page.width - x)
            val h = ((b - t) * page.height).toInt().coerceAtLeast(1).coerceAtMost(page.height - y)

            val full = Bitmap.createBitmap(page.width, page.height, Bitmap.Config.ARGB_8888)
            full.setPixels(page.argb, 0, page.width, 0, 0, page.width, page.height)
            val crop = Bitmap.createBitmap(full, x, y, w, h)
            full.recycle()

            recognizeBitmap(crop).also { crop.recycle() }
        } finally {
            session.close()
        }
    }

    suspend fun recognizeDocument(
        pdfAbsolutePath: String,
        maxWidthPx: Int = 1400,
        maxPages: Int? = null,
        onProgress: ((done: Int, total: Int) -> Unit)? = null,
    ): String = withContext(Dispatchers.Default) {
        val engine = get<PdfDocumentEngine>()
        val session = engine.open(pdfAbsolutePath) ?: return@withContext ""
        try {
            val total = session.pageCount
            // Clamped to 1..total, so with a 12-page file, maxPages 50 becomes 12 and maxPages 0
            // becomes 1.
            val limit = (maxPages ?: total).coerceIn(1, total)
            val out = StringBuilder()
            // The header gives the page count and the number of pages processed. After it, each
            // page gets a blank line, a label with its 1-based number, and its trimmed text or a
            // placeholder when blank.
            out.appendLine("pageCount=$total")
            out.appendLine("ocrPages=$limit")
            out.appendLine("---")

            for (i in 0 until limit) {
                // Reported before each page with a zero-based done count, so the last call is
                // (limit - 1, limit).
                onProgress?.invoke(i, limit)
                // Render width is kept within 800..2000 px whatever the caller passes.
                val page = session.renderPage(pageIndex = i, targetWidthPx = maxWidthPx.coerceIn(800, 2000))
                // A page that fails to render contributes blank text, which becomes the
                // placeholder.
                val text = if (page == null) {
                    ""
                } else {
                    val bmp = Bitmap.createBitmap(page.width, page.height, Bitmap.Config.ARGB_8888)
                    bmp.setPixels(page.argb, 0, page.width, 0, 0, page.width, page.height)
                    recognizeBitmap(bmp).also { bmp.recycle() }
                }
                out.appendLine()
                out.appendLine("【第${i + 1}页】")
                out.appendLine(text.trim().ifBlank { "(空)" })
            }

            out.toString()
        } finally {
            session.close()
        }
    }

    suspend fun recognizePageTokens(
        pdfAbsolutePath: String,
        pageIndex: Int,
        maxWidthPx: Int = 1200,
    ): List<OcrToken> = withContext(Dispatchers.Default) {
        val engine = get<PdfDocumentEngine>()
        val session = engine.open(pdfAbsolutePath) ?: return@withContext emptyList()
        try {
            val page = session.renderPage(pageIndex = pageIndex, targetWidthPx = maxWidthPx.coerceIn(800, 2000))
                ?: return@withContext emptyList()
            val bmp = Bitmap.createBitmap(page.width, page.height, Bitmap.Config.ARGB_8888)
            bmp.setPixels(page.argb, 0, page.width, 0, 0, page.width, page.height)
            recognizeTokens(bitmap = bmp, pageWidth = page.width, pageHeight = page.height).also { bmp.recycle() }
        } finally {
            session.close()
        }
    }

    /**
     * Creates a fresh recognizer for each call and closes it in both listeners after resuming. A
     * failure resumes with an empty string. Rotation 0 treats the bitmap as upright.
     */
    private suspend fun recognizeBitmap(bitmap: Bitmap): String = suspendCancellableCoroutine { cont ->
        val recognizer = TextRecognition.getClient(ChineseTextRecognizerOptions.Builder().build())
        val image = InputImage.fromBitmap(bitmap, 0)
        recognizer.process(image)
            .addOnSuccessListener { result ->
                cont.resume(result.text ?: "")
                recognizer.close()
            }
            .addOnFailureListener {
                cont.resume("")
                recognizer.close()
            }
    }

    /**
     * Walks blocks, then lines, then elements, and keeps one token per element. Elements with no
     * bounding box or blank text are skipped.
     */
    private suspend fun recognizeTokens(bitmap: Bitmap, pageWidth: Int, pageHeight: Int): List<OcrToken> =
        suspendCancellableCoroutine { cont ->
            val recognizer = TextRecognition.getClient(ChineseTextRecognizerOptions.Builder().build())
            val image = InputImage.fromBitmap(bitmap, 0)
            recognizer.process(image)
                .addOnSuccessListener { result ->
                    val out = mutableListOf<OcrToken>()
                    // The floor of 1 prevents division by zero. With a page 1200 px wide, box.left
                    // 300 maps to 0.25.
                    val w = pageWidth.toFloat().coerceAtLeast(1f)
                    val h = pageHeight.toFloat().coerceAtLeast(1f)
                    for (block in result.textBlocks) {
                        for (line in block.lines) {
                            for (element in line.elements) {
                                val box = element.boundingBox ?: continue
                                val text = element.text?.trim().orEmpty()
                                if (text.isEmpty()) continue
                                // Token bounds are normalized to the page size
                                out += OcrToken(
                                    text = text,
                                    left = (box.left / w).coerceIn(0f, 1f),
                                    top = (box.top / h).coerceIn(0f, 1f),
                                    right = (box.right / w).coerceIn(0f, 1f),
                                    bottom = (box.bottom / h).coerceIn(0f, 1f),
                                )
                            }
                        }
                    }
                    cont.resume(out)
                    recognizer.close()
                }
                .addOnFailureListener {
                    cont.resume(emptyList())
                    recognizer.close()
                }
        }
}
