/*
 * Renders a Code 128 barcode with ZXing onto a bitmap under its display label, writes it as a PNG
 * into the app's yarns/barcodes folder, then copies that file into MediaStore. exportCode128 does
 * render, file write and gallery copy in that order on the IO dispatcher. It returns the file
 * path, whether the gallery copy worked, and the code. Context and AppFileStore are fetched from
 * Koin on each call, so Koin has to be started before any export.
 */
package com.lorlenor.app.platform

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Build
import android.provider.MediaStore
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.oned.Code128Writer
import com.lorlenor.shared.platform.AppFileStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/**
 * Code 128 barcode labels: a PNG under the app's yarns/barcodes folder, with a copy in the
 * gallery under Pictures/Lorlenor/Barcodes.
 */
object BarcodeImageSaver : KoinComponent {
    private const val GalleryPath = "Pictures/Lorlenor/Barcodes"

    /**
     * The PNG is written first and the gallery copy reads it back, so a failed gallery copy still
     * leaves the file and only sets savedToGallery false; an existing file of the same name is
     * overwritten.
     */
    suspend fun exportCode128(code: String, fileName: String): BarcodeExportItem =
        withContext(Dispatchers.IO) {
            val bitmap = render(code)
            val dir = File(get<AppFileStore>().yarnsDir(), "barcodes").apply { mkdirs() }
            val file = File(dir, fileName)
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // The bitmap is recycled once the PNG is written, because nothing later uses it.
            bitmap.recycle()
            BarcodeExportItem(file.absolutePath, copyPngToGallery(file.absolutePath, fileName), code)
        }

    /**
     * Any exception here yields false instead of propagating.
     */
    fun copyPngToGallery(path: String, fileName: String): Boolean = runCatching {
        val resolver = get<Context>().contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            // From Android 10 the row gets a relative folder and is marked pending until the write
            // finishes; older versions get neither column.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH, GalleryPath)
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
        }
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return false
        val written = runCatching {
            val out = resolver.openOutputStream(uri) ?: return@runCatching false
            out.use { stream -> File(path).inputStream().use { it.copyTo(stream) } }
            true
        }.getOrDefault(false)
        // A failed write deletes the half-made MediaStore row, so no empty entry stays in the
        // gallery.
        if (!written) {
            resolver.delete(uri, null, null)
            return false
        }
        // Clearing IS_PENDING publishes the finished image.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.clear()
            values.put(MediaStore.Images.Media.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
        }
        true
    }.getOrDefault(false)

    /** Bars 3 px a module with a quiet zone, the code printed below them. */
    private fun render(code: String): Bitmap {
        // Width and height 0 let ZXing use the code's own size, and MARGIN adds the quiet zone as
        // extra empty columns.
        val matrix = Code128Writer().encode(
            code, BarcodeFormat.CODE_128, 0, 0, mapOf(EncodeHintType.MARGIN to 10),
        )
        val module = 3
        val barsHeight = 160
        val textHeight = 48
        // Each matrix column becomes 3 px, e.g. 100 columns give a 300 px wide image; the height
        // is 160 px of bars plus 48 px of text.
        val width = matrix.width * module
        val bitmap = Bitmap.createBitmap(width, barsHeight + textHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        val bar = Paint().apply { color = Color.BLACK }
        // Only row 0 is read, since a one-dimensional code is the same down each column; bars run
        // from 16 px below the top to the bottom of the bar band.
        for (x in 0 until matrix.width) {
            if (matrix.get(x, 0)) {
                canvas.drawRect((x * module).toFloat(), 16f, ((x + 1) * module).toFloat(), barsHeight.toFloat(), bar)
            }
        }
        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = 32f
            textAlign = Paint.Align.CENTER
        }
        // The text baseline sits 36 px below the bars, inside the 48 px text band.
        canvas.drawText(YarnBarcodeCodes.displayLabel(code), width / 2f, barsHeight + 36f, text)
        return bitmap
    }
}
