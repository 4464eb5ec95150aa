/*
 * Wraps an open PdfRenderer and its file descriptor, rendering one page at a time to an ARGB pixel
 * array; close releases the renderer, then the descriptor.
 */
package com.lorlenor.shared.platform

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor

internal class AndroidPdfSession(
    private val pfd: ParcelFileDescriptor,
    private val renderer: PdfRenderer,
) : PdfSession {

    override val pageCount: Int
        get() = renderer.pageCount

    override fun renderPage(pageIndex: Int, maxWidthPx: Int): PdfPageImage? {
        if (pageIndex !in 0 until pageCount) return null
        val page = renderer.openPage(pageIndex)
        try {
            // Output width is always the requested width, scaling up or down; e.g. a 612×792 page
            // at 1600 gives a scale of about 2.61 and a height of 2070.
            val scale = maxWidthPx.toFloat() / page.width.toFloat()
            val width = maxWidthPx.coerceAtLeast(1)
            val height = (page.height * scale).toInt().coerceAtLeast(1)
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            // White fill first, so transparent page areas come out white rather than clear.
            bitmap.eraseColor(0xFFFFFFFF.toInt())
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            val pixels = IntArray(width * height)
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
            bitmap.recycle()
            return PdfPageImage(width = width, height = height, argb = pixels)
        } finally {
            page.close()
        }
    }

    override fun close() {
        renderer.close()
        pfd.close()
    }
}
