/*
 * Renders a colorwork chart into a PNG bitmap and saves it twice: once into a colorwork folder
 * under the app's yarns directory, and once into the device's shared image collection through
 * MediaStore. exportPng runs the whole flow on the IO dispatcher. It calls render to lay out the
 * title, notes, numbered palette swatches and the numbered cell grid, then writes the local file,
 * then calls saveToGallery, and only then recycles the bitmap. The file store and the Android
 * context are fetched from Koin.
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

import com.lorlenor.shared.domain.model.ColorworkChart
import com.lorlenor.shared.platform.AppFileStore

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.koin.core.component.KoinComponent
import org.koin.core.component.get

object ColorworkImageSaver : KoinComponent {

    /**
     * Returns the local file path and whether the gallery copy succeeded. A failure writing the
     * local file throws to the caller, while any gallery failure only yields false.
     */
    suspend fun exportPng(chart: ColorworkChart, preferredFileName: String): ChartExportResult =
        withContext(Dispatchers.IO) {
            val bitmap = render(chart)
            // A blank name becomes colorwork_ plus the current millis. ".png" is appended unless
            // it is already there in any case, so "Chart.PNG" stays as is and "chart" becomes
            // "chart.png"; an existing file with that name is overwritten.
            val name = preferredFileName.ifBlank { "colorwork_${System.currentTimeMillis()}" }
                .let { if (it.endsWith(".png", ignoreCase = true)) it else "$it.png" }
            val outFile = File(get<AppFileStore>().yarnsDir(), "colorwork").apply { mkdirs() }
            val file = File(outFile, name)
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val galleryOk = saveToGallery(bitmap, name)
            // Recycling has to come after both compress calls, since each one reads the bitmap's
            // pixels.
            bitmap.recycle()
            ChartExportResult(file.absolutePath, galleryOk)
        }

    private fun render(chart: ColorworkChart): Bitmap {
        // The cell size shrinks as the cell count grows. For example, 100 columns by 90 rows is
        // 9000 cells, giving 14px; 60 by 60 is 3600, giving 18px; 3000 cells or fewer get 24px.
        val cell = when {
            chart.columns * chart.rowCount > 8000 -> 14
            chart.columns * chart.rowCount > 3000 -> 18
            else -> 24
        }
        val pad = 28
        val titleH = if (chart.title.isNotBlank()) 48 else 20
        // Swatches go eight to a row, so 10 colors give (10 + 7) / 8 = 2 rows. paletteH also
        // reserves 28 for the notes line drawn above the swatches.
        val paletteRows = (chart.palette.size + 7) / 8
        val paletteH = paletteRows * 36 + 28
        val rowLabelW = 36
        val gridW = chart.columns * cell
        val gridH = chart.rowCount * cell
        val paletteW = minOf(chart.palette.size, 8) * 48
        // The width fits the wider of the grid plus its row-label column and the palette row. For
        // example, 40 columns at 24px give 960 + 36 = 996, against at most 8 × 48 = 384 for the
        // palette, so the width is 56 + 996 = 1052. The height stacks the same bands that y later
        // walks through.
        val width = pad * 2 + maxOf(gridW + rowLabelW, paletteW)
        val height = pad + titleH + paletteH + 24 + gridH + pad

        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)

        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = 26f
        }
        val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.DKGRAY
            textSize = 16f
            textAlign = Paint.Align.CENTER
        }
        val gridLinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(90, 0, 0, 0)
            style = Paint.Style.STROKE
            strokeWidth = 1.2f
        }
        val cellPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

        var y = pad.toFloat()
        if (chart.title.isNotBlank()) {
            canvas.drawText(chart.title, pad.toFloat(), y + 30f, titlePaint)
        }
        y += titleH
        // labelPaint is shared by every section, and its alignment, color and size are reset
        // before each use, so the order of these settings matters.
        labelPaint.textAlign = Paint.Align.LEFT
        canvas.drawText(
            chart.notes.take(60),
            pad.toFloat(),
            y + 18f,
            labelPaint,
        )
        y += 28f

        val swatch = 22f
        // Each swatch is filled, then outlined with the grid-line paint, then labeled to its right
        // with its 1-based index.
        chart.palette.forEachIndexed { i, color ->
            val col = i % 8
            val row = i / 8
            val x = pad + col * 48f
            val sy = y + row * 36f
            cellPaint.color = color
            canvas.drawRect(x, sy, x + swatch, sy + swatch, cellPaint)
            canvas.drawRect(x, sy, x + swatch, sy + swatch, gridLinePaint)
            labelPaint.textAlign = Paint.Align.LEFT
            labelPaint.color = Color.BLACK
            canvas.drawText((i + 1).toString(), x + swatch + 4f, sy + 17f, labelPaint)
        }
        y += paletteRows * 36f

        val gridLeft = pad.toFloat()
        // Grid starts below a 24px column-number header
        val gridStartY = y + 24f
        labelPaint.textAlign = Paint.Align.CENTER
        labelPaint.textSize = 14f
        labelPaint.color = Color.BLACK

        // Column numbers on top
        for (c in 0 until chart.columns) {
            // Column numbers are 1-based and centered over each cell in the 24px header band above
            // gridStartY.
            val cx = gridLeft + c * cell + cell / 2f
            canvas.drawText((c + 1).toString(), cx, y + 16f, labelPaint)
        }

        for (r in 0 until chart.rowCount) {
            val ry = gridStartY + r * cell
            for (c in 0 until chart.columns) {
                val x = gridLeft + c * cell
                // colorAt is called with the 0-based column index first and the row index second.
                cellPaint.color = chart.colorAt(c, r)
                canvas.drawRect(x, ry, x + cell, ry + cell, cellPaint)
                canvas.drawRect(x, ry, x + cell, ry + cell, gridLinePaint)
            }
            labelPaint.textAlign = Paint.Align.CENTER
            // The row label is centered in the rowLabelW band to the right of the grid, with its
            // baseline at 70% of the cell height.
            canvas.drawText(
                chart.knittingRowLabel(r),
                gridLeft + gridW + rowLabelW / 2f,
                ry + cell * 0.7f,
                labelPaint,
            )
        }

        return bitmap
    }

    /**
     * Every failure path ends in false rather than a throw: a null insert URI, a null or failed
     * stream, or any exception.
     */
    private fun saveToGallery(bitmap: Bitmap, displayName: String): Boolean {
        return runCatching {
            val context = get<Context>()
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
                put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                // On Android 10 (Q) and later, the entry goes under Pictures/Lorlenor/Colorwork
                // and is marked pending, so it stays hidden from other apps until the bytes are
                // written.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Lorlenor/Colorwork")
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                }
            }
            val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: return false
            val written = runCatching {
                context.contentResolver.openOutputStream(uri).use { stream ->
                    stream != null && bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                }
            }.getOrDefault(false)
            // When the write fails, the inserted row is deleted so that no empty gallery entry is
            // left behind.
            if (!written) {
                context.contentResolver.delete(uri, null, null)
                return false
            }
            // Clearing the pending flag publishes the finished image; earlier versions have no
            // such flag to clear.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.clear()
                values.put(MediaStore.Images.Media.IS_PENDING, 0)
                context.contentResolver.update(uri, values, null, null)
            }
            true
        }.getOrDefault(false)
    }
}
