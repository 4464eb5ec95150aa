/*
 * Turns a knitting chart into a PNG bitmap and writes it twice: into a charts folder under the
 * app's yarn directory, and into the shared image collection through MediaStore. exportPng runs
 * the flow on the IO dispatcher. It calls render to paint the bitmap, passes the same bitmap to
 * saveToGallery, and recycles it only after both writes have used it. render works down the image:
 * title, legend, column numbers, then the rows with their labels. It relies on visualSpan to merge
 * cable cells and on drawSymbol for each glyph. A failed gallery write only sets savedToGallery to
 * false, while errors writing the app copy reach the caller.
 */
package com.lorlenor.app.platform

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.os.Build
import android.provider.MediaStore

import com.lorlenor.shared.domain.model.ChartStitch
import com.lorlenor.shared.domain.model.KnitChart
import com.lorlenor.shared.domain.model.displayRows

import java.io.File
import java.io.FileOutputStream

import kotlin.math.min

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.koin.core.component.KoinComponent
import org.koin.core.component.get

import com.lorlenor.shared.platform.AppFileStore

/**
 * Renders a KnitChart as a PNG, saves it to app storage and also tries to
 * add it to the device gallery. The row label appears to the right of each
 * row; rows shorter than the chart width are padded with shaded blanks.
 */
object ChartImageSaver : KoinComponent {

    /**
     * Bitmap creation, compression and both writes happen inside withContext(Dispatchers.IO), so
     * callers can await this from the main thread.
     */
    suspend fun exportPng(chart: KnitChart, preferredFileName: String): ChartExportResult =
        withContext(Dispatchers.IO) {
            val bitmap = render(chart)
            // A blank name becomes a timestamped default. A missing extension is appended
            // case-insensitively, so "lace" becomes "lace.png" while "Lace.PNG" is kept unchanged.
            val name = preferredFileName.ifBlank {
                "chart_${System.currentTimeMillis()}.png"
            }.let { if (it.endsWith(".png", ignoreCase = true)) it else "$it.png" }

            val paths: AppFileStore = get()
            // mkdirs is a no-op when the folder already exists. FileOutputStream replaces any
            // earlier file with the same name.
            val chartsDir = File(paths.yarnsDir(), "charts").apply { mkdirs() }
            val out = File(chartsDir, name)
            FileOutputStream(out).use { fos ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
            }
            // The gallery copy reuses the rendered bitmap instead of re-reading the app file.
            val galleryOk = saveToGallery(bitmap, name)
            // Recycling must come after both compress calls, because a recycled bitmap can no
            // longer be encoded.
            bitmap.recycle()
            ChartExportResult(appFilePath = out.absolutePath, savedToGallery = galleryOk)
        }

    // ── Rendering ──────────────────────────────────────────────────────────

    internal fun render(chart: KnitChart): Bitmap {
        val rows = chart.displayRows()
        // Width and row count are floored at 1, so an empty chart still yields a valid bitmap with
        // a one-cell grid.
        val width = chart.width.coerceAtLeast(1)
        val cell = 42
        val padding = 36
        val titleHeight = if (chart.title.isNotBlank()) 52 else 24
        val legendHeight = 72
        val rightLabelColumn = 40
        val topColumnLabelRow = 28

        val gridW = width * cell
        val gridH = rows.size.coerceAtLeast(1) * cell
        val bmpW = padding * 2 + gridW + rightLabelColumn
        // Worked example: a titled chart 10 stitches wide with 8 rows gives 36*2+420+40 = 532 px
        // wide and 36+52+72+28+336+36+24 = 584 px tall.
        val bmpH = padding + titleHeight + legendHeight + topColumnLabelRow + gridH + padding + 24

        val bitmap = Bitmap.createBitmap(bmpW, bmpH, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)

        val textBlack = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textAlign = Paint.Align.LEFT
            textSize = 28f
        }
        val smallText = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.DKGRAY
            textAlign = Paint.Align.CENTER
            textSize = 18f
        }
        val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            style = Paint.Style.STROKE
            strokeWidth = 2.4f
        }
        val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            style = Paint.Style.FILL
        }
        val faintBg = Paint().apply { color = Color.rgb(230, 230, 230) }
        val repeatBg = Paint().apply { color = Color.rgb(232, 240, 254) }
        val issueBg = Paint().apply { color = Color.rgb(255, 236, 236) }

        // cursorY is the running top of the next band. Each section draws relative to it, then
        // advances it by that section's fixed height.
        var cursorY = padding.toFloat()

        if (chart.title.isNotBlank()) {
            canvas.drawText(chart.title, padding.toFloat(), cursorY + 32f, textBlack)
        }
        cursorY += titleHeight.toFloat()

        // Legend.
        smallText.textAlign = Paint.Align.LEFT
        smallText.textSize = 16f
        canvas.drawText(
            "empty=K  dot=P  O=YO  /=k2tog  \\=ssk  ^=M1  -=sl",
            padding.toFloat(),
            cursorY + 22f,
            smallText,
        )
        if (chart.notes.isNotBlank()) {
            // Notes are cut to 80 characters because the legend band holds a single extra line.
            canvas.drawText(chart.notes.take(80), padding.toFloat(), cursorY + 46f, smallText)
        }
        cursorY += legendHeight

        // Column headers showing stitch positions, right-to-left. Place labels
        // above each column.
        val gridLeft = padding.toFloat()
        // The grid begins below the column-number strip. The header labels themselves use cursorY,
        // the top of that strip.
        val gridTop = cursorY + topColumnLabelRow
        smallText.textAlign = Paint.Align.CENTER
        smallText.textSize = 16f
        smallText.color = Color.BLACK
        // Labels run from width down to 1, so in a 10-wide chart the leftmost column reads 10 and
        // the rightmost reads 1.
        for (col in 0 until width) {
            // Show position from right (width - col).
            val positionFromRight = width - col
            canvas.drawText(
                positionFromRight.toString(),
                gridLeft + col * cell + cell / 2f,
                cursorY + 20f,
                smallText,
            )
        }

        rows.forEachIndexed { index, row ->
            val rowTop = gridTop + index * cell
            // The issue tint covers the full grid width and is painted first, so cell fills and
            // outlines draw over it.
            if (row.issues.isNotEmpty()) {
                canvas.drawRect(gridLeft, rowTop, gridLeft + gridW, rowTop + cell, issueBg)
            }

            val nonEmpty = row.cellsLeftToRight
            var col = 0
            // col counts cells, not boxes. It jumps by the span so that a merged cable is drawn
            // once.
            while (col < nonEmpty.size) {
                val cell0 = nonEmpty[col].stitch
                val span = visualSpan(nonEmpty, col)
                val left = gridLeft + col * cell
                val w = span.toFloat() * cell
                if (nonEmpty[col].inRepeat) {
                    canvas.drawRect(left, rowTop, left + w, rowTop + cell, repeatBg)
                }
                // The grey no-stitch fill is painted after the repeat tint, so it wins where both
                // apply.
                if (cell0 == ChartStitch.NoStitch) {
                    canvas.drawRect(left, rowTop, left + w, rowTop + cell, faintBg)
                }
                // The outline is drawn after the fills so that fills never hide it.
                canvas.drawRect(left, rowTop, left + w, rowTop + cell, linePaint)
                drawSymbol(canvas, cell0, left, rowTop, w, cell.toFloat(), fillPaint, linePaint)
                col += span
            }
            // Pad the rest of a short row with shaded blanks up to the chart width.
            for (fill in nonEmpty.size until width) {
                // Padding starts after the row's cell count and only runs when the row holds fewer
                // cells than the chart width.
                val left = gridLeft + fill * cell
                canvas.drawRect(left, rowTop, left + cell, rowTop + cell, faintBg)
                canvas.drawRect(left, rowTop, left + cell, rowTop + cell, linePaint)
            }
            // Row label on the right.
            smallText.textAlign = Paint.Align.CENTER
            // The label is centred in the right-hand column. Its baseline sits at 68% of the cell
            // height, roughly centring the text vertically.
            canvas.drawText(
                row.label,
                gridLeft + gridW + rightLabelColumn / 2f,
                rowTop + cell * 0.68f,
                smallText,
            )
        }

        return bitmap
    }

    /**
     * Non-cable cells always span 1. A cable absorbs every directly following cell with the
     * identical stitch, so [C4F, C4F, C4F, C4F, K] from index 0 gives 4.
     */
    private fun visualSpan(cells: List<com.lorlenor.shared.domain.model.ChartCell>, start: Int): Int {
        val stitch = cells[start].stitch
        if (!stitch.isCable) return 1
        var span = 1
        while (start + span < cells.size && cells[start + span].stitch == stitch) span++
        return span
    }

    private fun drawSymbol(
        canvas: Canvas,
        stitch: ChartStitch,
        left: Float,
        top: Float,
        width: Float,
        height: Float,
        fillPaint: Paint,
        linePaint: Paint,
    ) {
        // The inset is 18% of the shorter side, so a 42 px cell and a 168 px merged cable both get
        // a 7.56 px margin.
        val pad = (min(width, height) * 0.18f)
        val l = left + pad
        val t = top + pad
        val r = left + width - pad
        val b = top + height - pad
        val cx = left + width / 2f
        val cy = top + height / 2f
        when (stitch) {
            ChartStitch.Knit, ChartStitch.NoStitch -> { /* blank */ }
            ChartStitch.Purl -> canvas.drawCircle(cx, cy, height * 0.12f, fillPaint)
            ChartStitch.YarnOver -> canvas.drawCircle(cx, cy, height * 0.22f, linePaint)
            // K2tog draws a slash from top-right to bottom-left. K3tog adds a second stroke from
            // the top centre to the same corner.
            ChartStitch.K2tog, ChartStitch.K3tog -> {
                canvas.drawLine(r, t, l, b, linePaint)
                if (stitch == ChartStitch.K3tog) {
                    canvas.drawLine(cx, t, l, b, linePaint)
                }
            }
            ChartStitch.Ssk -> canvas.drawLine(l, t, r, b, linePaint)
            ChartStitch.M1 -> {
                val path = Path().apply {
                    moveTo(l, b); lineTo(cx, t); lineTo(r, b)
                }
                canvas.drawPath(path, linePaint)
            }
            ChartStitch.Sl1 -> canvas.drawLine(l, cy, r, cy, linePaint)
            ChartStitch.Ktbl -> {
                canvas.drawLine(l, b, r, b, linePaint)
                canvas.drawLine(cx, t, cx, b, linePaint)
            }
            ChartStitch.Ptbl -> {
                // Ptbl raises its dot slightly above centre so it clears the base line drawn below
                // it.
                canvas.drawCircle(cx, cy - pad * 0.3f, height * 0.1f, fillPaint)
                canvas.drawLine(l, b, r, b, linePaint)
            }
            // Cable strokes use fractions of the full box width rather than the inset edges, so
            // they stretch across merged spans.
            ChartStitch.C4F -> {
                canvas.drawLine(left + width * 0.8f, t, left + width * 0.2f, b, linePaint)
                canvas.drawLine(left + width * 0.65f, t, left + width * 0.35f, b, linePaint)
            }
            ChartStitch.C4B -> {
                canvas.drawLine(left + width * 0.2f, t, left + width * 0.8f, b, linePaint)
                canvas.drawLine(left + width * 0.35f, t, left + width * 0.65f, b, linePaint)
            }
            ChartStitch.Unknown -> {
                canvas.drawLine(l, t, r, b, linePaint)
                canvas.drawLine(r, t, l, b, linePaint)
            }
        }
    }

    // ── Gallery ────────────────────────────────────────────────────────────

    internal fun saveToGallery(bitmap: Bitmap, displayName: String): Boolean {
        return try {
            val ctx: Context = get()
            val resolver = ctx.contentResolver
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
                put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
                // On Android 10 and later, the item gets a relative folder and is marked pending,
                // which keeps it hidden until it is written and unmarked.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/Lorlenor/Charts")
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                }
            }
            // A null insert means no row was created, so there is nothing to clean up.
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: return false
            val written = runCatching {
                // A null stream yields false for the block only. The false result then goes
                // through the same cleanup path as a failed compress.
                val stream = resolver.openOutputStream(uri) ?: return@runCatching false
                stream.use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }.getOrDefault(false)
            // Deleting the row on failure avoids leaving an empty image entry behind.
            if (!written) {
                resolver.delete(uri, null, null)
                return false
            }
            // Clearing the pending flag is what makes the finished image visible to other apps.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.clear()
                values.put(MediaStore.Images.Media.IS_PENDING, 0)
                resolver.update(uri, values, null, null)
            }
            true
        } catch (e: Throwable) {
            false
        }
    }
}
