// Stand-in for ML Kit's text recognition (com.google.mlkit:text-recognition-chinese is not served
// on Maven Central): the members PdfRegionOcr calls, handing the work on to Tesseract through tess4j
// (Debian's tesseract-ocr and tesseract-ocr-chi-sim; .ci/run installs them).
package com.google.mlkit.vision.text

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import com.sun.jna.NativeLibrary
import java.io.File
import java.nio.ByteBuffer
import java.nio.IntBuffer
import net.sourceforge.tess4j.ITessAPI.TessPageIteratorLevel
import net.sourceforge.tess4j.TessAPI

object TextRecognition {
    @JvmStatic
    fun getClient(options: ChineseTextRecognizerOptions): TextRecognizer = TextRecognizer(options.languages)
}

class Text(val text: String, val textBlocks: List<TextBlock>) {
    class TextBlock(val lines: List<Line>)
    class Line(val elements: List<Element>)
    class Element(val text: String, val boundingBox: Rect?)
}

class TextRecognizer internal constructor(private val languages: String) : AutoCloseable {
    fun process(image: InputImage): Task<Text> = Task.completed { recognize(image) }

    override fun close() = Unit

    private fun recognize(image: InputImage): Text {
        val bitmap = image.bitmap
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        // Tesseract reads 3 bytes a pixel (RGB); transparent pixels count as white.
        val rgb = ByteBuffer.allocateDirect(w * h * 3)
        for (p in pixels) {
            val a = p ushr 24
            fun ch(shift: Int) = ((p shr shift and 0xFF) * a + 255 * (255 - a)) / 255
            rgb.put(ch(16).toByte()).put(ch(8).toByte()).put(ch(0).toByte())
        }
        rgb.flip()
        val api = tessApi
        val handle = api.TessBaseAPICreate()
        try {
            check(api.TessBaseAPIInit3(handle, tessdataDir(), languages) == 0) { "Tesseract could not load $languages" }
            api.TessBaseAPISetImage(handle, rgb, w, h, 3, w * 3)
            check(api.TessBaseAPIRecognize(handle, null) == 0) { "Tesseract recognition failed" }
            val textPtr = api.TessBaseAPIGetUTF8Text(handle)
            val fullText = textPtr?.getString(0, "UTF-8").orEmpty()
            textPtr?.let(api::TessDeleteText)

            val blocks = mutableListOf<MutableList<MutableList<Text.Element>>>()
            val iterator = api.TessBaseAPIGetIterator(handle) ?: return Text(fullText, emptyList())
            val page = api.TessResultIteratorGetPageIterator(iterator)
            val box = List(4) { IntBuffer.allocate(1) }
            do {
                val wordPtr = api.TessResultIteratorGetUTF8Text(iterator, TessPageIteratorLevel.RIL_WORD) ?: continue
                val word = wordPtr.getString(0, "UTF-8")
                api.TessDeleteText(wordPtr)
                if (blocks.isEmpty() || api.TessPageIteratorIsAtBeginningOf(page, TessPageIteratorLevel.RIL_BLOCK) != 0) {
                    blocks += mutableListOf<MutableList<Text.Element>>()
                }
                if (blocks.last().isEmpty() || api.TessPageIteratorIsAtBeginningOf(page, TessPageIteratorLevel.RIL_TEXTLINE) != 0) {
                    blocks.last() += mutableListOf<Text.Element>()
                }
                api.TessPageIteratorBoundingBox(page, TessPageIteratorLevel.RIL_WORD, box[0], box[1], box[2], box[3])
                blocks.last().last() += Text.Element(word, Rect(box[0][0], box[1][0], box[2][0], box[3][0]))
            } while (api.TessResultIteratorNext(iterator, TessPageIteratorLevel.RIL_WORD) != 0)
            api.TessResultIteratorDelete(iterator)
            return Text(fullText, blocks.map { lines -> Text.TextBlock(lines.map { Text.Line(it) }) })
        } finally {
            api.TessBaseAPIDelete(handle)
        }
    }

    private companion object {
        /**
         * Tesseract's OpenMP threads spin against each other on a busy machine (seconds a page
         * instead of a fraction of one), so unless the environment says otherwise one thread is used.
         * libgomp reads OMP_THREAD_LIMIT when Tesseract is first loaded, hence before TessAPI.
         */
        val tessApi: TessAPI by lazy {
            runCatching {
                NativeLibrary.getInstance("c").getFunction("setenv").invoke(Int::class.java, arrayOf("OMP_THREAD_LIMIT", "1", 0))
            }
            TessAPI.INSTANCE
        }
    }

    /** TESSDATA_PREFIX when set, else the folder that Debian's tesseract-ocr packages fill. */
    private fun tessdataDir(): String =
        System.getenv("TESSDATA_PREFIX")
            ?: File("/usr/share/tesseract-ocr").listFiles()?.map { File(it, "tessdata") }?.firstOrNull { it.isDirectory }?.path
            ?: "/usr/share/tesseract-ocr/tessdata"
}
