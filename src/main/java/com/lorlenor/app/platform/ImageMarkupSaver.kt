/*
 * Bakes a crop and free text into a new JPEG on the IO dispatcher. render decodes the source
 * through decode, which calls open twice: once for the bounds and once for the pixels. It then
 * crops by per-side fractions and draws each mark as a black stroke under a white, shadowed fill.
 * Finally it writes the image to the cache and returns the file's absolute path. The source bitmap
 * is recycled in finally, whether rendering succeeds or throws.
 */
package com.lorlenor.app.platform

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri

import java.io.File
import java.io.FileInputStream
import java.io.InputStream

import kotlin.math.min

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/**
 * 将裁剪 + 文字叠加“烘焙”成一张新图。
 * 输入：原图 uri + 归一化裁剪边距 + 自由文字列表（坐标归一化到裁剪后图）。
 * 输出：写到缓存文件，返回该文件的绝对路径。
 */
object ImageMarkupSaver : KoinComponent {

    suspend fun render(
        sourceUri: String,
        cropLeft: Float,
        cropTop: Float,
        cropRight: Float,
        cropBottom: Float,
        texts: List<ImageTextMark>,
    ): String = withContext(Dispatchers.IO) {
        val context = get<Context>()
        // error throws IllegalStateException when the source can't be opened or decoded.
        val src = decode(context, sourceUri) ?: error("无法解码图片")
        try {
            // 1) 裁剪
            val l = (src.width * cropLeft.coerceIn(0f, 0.85f)).toInt()
            val t = (src.height * cropTop.coerceIn(0f, 0.85f)).toInt()
            val r = (src.width * cropRight.coerceIn(0f, 0.85f)).toInt()
            val b = (src.height * cropBottom.coerceIn(0f, 0.85f)).toInt()
            // Each side is clamped to at most 85% of its dimension, and the width and height stay
            // at least 16 px. For example, width 1000 with left 0.1 and right 0.2 gives l=100,
            // r=200, w=700.
            val w = (src.width - l - r).coerceAtLeast(16)
            val h = (src.height - t - b).coerceAtLeast(16)
            val cropped = Bitmap.createBitmap(src, l, t, w, h)
            // Canvas drawing needs a mutable bitmap, so a mutable ARGB_8888 copy is made. The
            // intermediate is recycled only when copy returned a distinct object.
            val out = cropped.copy(Bitmap.Config.ARGB_8888, true)
            if (cropped != out) cropped.recycle()

            // 2) 文字叠加（白字 + 黑描边，保证任意底色可读）
            val canvas = Canvas(out)
            val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                textAlign = Paint.Align.CENTER
                setShadowLayer(4f, 0f, 1f, Color.BLACK)
            }
            val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.BLACK
                style = Paint.Style.STROKE
                strokeWidth = 3f
                textAlign = Paint.Align.CENTER
            }
            for (mark in texts) {
                // The size is 5.5% of the shorter side, clamped to 28..64 px, and is the same for
                // every mark. For example, 700x500 gives 27.5, which becomes 28.
                val sizePx = (min(out.width, out.height) * 0.055f).coerceIn(28f, 64f)
                fill.textSize = sizePx
                stroke.textSize = sizePx
                val cx = (mark.nx.coerceIn(0.05f, 0.95f)) * out.width
                // cy is the text baseline, and its higher lower bound leaves some room above it
                // for the glyphs.
                val cy = (mark.ny.coerceIn(0.08f, 0.95f)) * out.height
                // The stroke is drawn first so the fill covers its inner half, leaving a black
                // outline.
                canvas.drawText(mark.text, cx, cy, stroke)
                canvas.drawText(mark.text, cx, cy, fill)
            }

            // 3) 落盘
            val dir = File(context.cacheDir, "markup").apply { mkdirs() }
            val file = File(dir, "edit_${System.currentTimeMillis()}.jpg")
            file.outputStream().use { out.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            out.recycle()
            file.absolutePath
        } finally {
            src.recycle()
        }
    }

    /**
     * The first pass reads bounds only. The sample size then doubles while a halved side is still
     * at least 2048. For example, 5000x3000 goes to sample 2 (2500x1500) and stops, since 1250 is
     * below 2048. If the stream can't be opened, the result is null.
     */
    private fun decode(context: Context, uriOrPath: String): Bitmap? {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        open(context, uriOrPath)?.use { BitmapFactory.decodeStream(it, null, opts) }
        var sample = 1
        val maxSide = 2048
        var w = opts.outWidth; var h = opts.outHeight
        while (w / 2 >= maxSide || h / 2 >= maxSide) { sample *= 2; w /= 2; h /= 2 }
        val decodeOpts = BitmapFactory.Options().apply { inSampleSize = sample; inPreferredConfig = Bitmap.Config.ARGB_8888 }
        return open(context, uriOrPath)?.use { BitmapFactory.decodeStream(it, null, decodeOpts) }
    }

    /**
     * A content: or file: prefix, in any letter case, goes through the ContentResolver. Any other
     * string is treated as a filesystem path and yields null unless it names an existing regular
     * file.
     */
    private fun open(context: Context, uriOrPath: String): InputStream? =
        if (uriOrPath.startsWith("content:", true) || uriOrPath.startsWith("file:", true)) {
            context.contentResolver.openInputStream(Uri.parse(uriOrPath))
        } else {
            val f = File(uriOrPath); if (f.isFile) FileInputStream(f) else null
        }
}
