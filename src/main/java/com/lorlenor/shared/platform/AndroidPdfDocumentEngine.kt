/*
 * Opens PDF files read-only through the platform renderer and crops a page region to a PNG file.
 * cropPageToPng opens its own session, renders the page 1600 px wide, cuts the region out of the
 * pixel array and closes the session on every path.
 */
package com.lorlenor.shared.platform

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor

import java.io.File
import kotlin.math.max
import kotlin.math.min

class AndroidPdfDocumentEngine : PdfDocumentEngine {
    override fun open(absolutePath: String): PdfSession? {
        val file = File(absolutePath)
        if (!file.exists() || file.length() == 0L) return null
        return runCatching {
            val pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            // If the renderer rejects the descriptor, the descriptor is closed here before the
            // error reaches runCatching, which turns it into null.
            val renderer = try { PdfRenderer(pfd) } catch (e: Throwable) { pfd.close(); throw e }
            AndroidPdfSession(pfd = pfd, renderer = renderer)
        }.getOrNull()
    }

    override fun cropPageToPng(
        pdfPath: String,
        pageIndex: Int,
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
        outPath: String,
    ): Boolean {
        val session = open(pdfPath) ?: return false
        try {
            val page = session.renderPage(pageIndex, 1600) ?: return false
            val l = min(left, right).coerceIn(0f, 1f)
            val t = min(top, bottom).coerceIn(0f, 1f)
            val r = max(left, right).coerceIn(0f, 1f)
            val b = max(top, bottom).coerceIn(0f, 1f)
            // Corners are sorted and clamped to 0..1, and regions under 1% of either side are
            // refused.
            if (r - l < 0.01f || b - t < 0.01f) return false
            val x = (l * page.width).toInt().coerceIn(0, page.width - 1)
            val y = (t * page.height).toInt().coerceIn(0, page.height - 1)
            val w = ((r - l) * page.width).toInt().coerceIn(1, page.width - x)
            val h = ((b - t) * page.height).toInt().coerceIn(1, page.height - y)
            // The crop starts y rows of page.width plus x pixels in; e.g. left 0.25 and right 0.75
            // on a 1600 px page give x 400 and w 800.
            val crop = Bitmap.createBitmap(page.argb, y * page.width + x, page.width, w, h, Bitmap.Config.ARGB_8888)
            val out = File(outPath)
            out.parentFile?.mkdirs()
            return out.outputStream().use { crop.compress(Bitmap.CompressFormat.PNG, 100, it) }.also { crop.recycle() }
        } finally {
            session.close()
        }
    }
}
