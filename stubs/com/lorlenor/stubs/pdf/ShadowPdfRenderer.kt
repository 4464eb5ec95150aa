// Stand-in for the host's PDF renderer: Robolectric has no working android.graphics.pdf.PdfRenderer,
// so these shadows hand the work on to Apache PDFBox (open, count, measure and render pages).
// They are registered in src/test/resources/robolectric.properties (shadows=), which the tests and
// the Robolectric start read; on a device the real PdfRenderer runs and these classes are unused.
package com.lorlenor.stubs.pdf

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.awt.image.BufferedImage
import java.io.FileInputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.ImageType
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    lateinit var realRenderer: PdfRenderer
    internal var document: PDDocument? = null

    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        // The stream is left open: closing it would close the caller's descriptor.
        val bytes = FileInputStream(input.fileDescriptor).readBytes()
        // A file that is not a PDF throws IOException, as the real constructor does.
        document = Loader.loadPDF(bytes)
    }

    @Implementation
    fun getPageCount(): Int = openDocument().numberOfPages

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page {
        require(index in 0 until getPageCount()) { "Invalid page index" }
        val ctor = PdfRenderer.Page::class.java.getDeclaredConstructor(PdfRenderer::class.java, Int::class.javaPrimitiveType)
        ctor.isAccessible = true
        return ctor.newInstance(realRenderer, index)
    }

    @Implementation
    fun close() {
        document?.close()
        document = null
    }

    internal fun openDocument(): PDDocument = checkNotNull(document) { "Already closed" }
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
    private lateinit var owner: ShadowPdfRenderer
    private var pageIndex = 0

    @Implementation
    fun __constructor__(renderer: PdfRenderer, index: Int) {
        owner = Shadow.extract(renderer)
        pageIndex = index
    }

    @Implementation
    fun getIndex(): Int = pageIndex

    /** Page size in points (1/72 inch), as the host reports it. */
    @Implementation
    fun getWidth(): Int = owner.openDocument().getPage(pageIndex).cropBox.width.toInt()

    @Implementation
    fun getHeight(): Int = owner.openDocument().getPage(pageIndex).cropBox.height.toInt()

    /**
     * Draws the page over what the bitmap holds, stretched to the whole bitmap (the host's
     * behaviour when no clip and no transform are given; callers here pass neither).
     */
    @Implementation
    fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        val w = destination.width
        val h = destination.height
        val pixels = IntArray(w * h)
        destination.getPixels(pixels, 0, w, 0, 0, w, h)
        val image = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        image.setRGB(0, 0, w, h, pixels, 0, w)
        // Rendered on a transparent background, then drawn over the bitmap's pixels.
        val page = PDFRenderer(owner.openDocument()).renderImage(pageIndex, w.toFloat() / getWidth(), ImageType.ARGB)
        val g = image.createGraphics()
        try {
            g.drawImage(page, 0, 0, w, h, null)
        } finally {
            g.dispose()
        }
        image.getRGB(0, 0, w, h, pixels, 0, w)
        destination.setPixels(pixels, 0, w, 0, 0, w, h)
    }

    @Implementation
    fun close() = Unit
}
