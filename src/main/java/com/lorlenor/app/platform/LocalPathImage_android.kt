/*
 * Shows an image stored at a local path, or one resolved from a URL, and decodes it off the UI
 * path with a size cap. The composable starts a load through RemoteBitmapLoader and, from the
 * state it emits, draws the bitmap, an error label, or an empty box. The decode chain first passes
 * a shared semaphore, then resolves the path to a local source. SVG files are rendered onto a
 * white bitmap, while raster files are read for their bounds and then decoded with downsampling.
 * Images from one host also get their near-white margin cropped.
 */
package com.lorlenor.app.platform

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import com.caverock.androidsvg.RenderOptions
import com.caverock.androidsvg.SVG
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.sync.Semaphore
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

private const val TAG = "LorlenorImg"

/** 同时进行的 decode 数上限 */
private val decodeLimiter = Semaphore(permits = 4)

@Composable
fun LocalPathImage(
    path: String,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
    contentScale: ContentScale = ContentScale.Crop,
    fallbackPath: String? = null,
    decodeSizePx: Int = 1024,
) {
    val context = LocalContext.current
    // Clamps the requested size into 48..2048, so 4000 becomes 2048 and 10 becomes 48.
    val side = decodeSizePx.coerceIn(48, 2048)
    // Keyed on path, fallback and clamped side, so a recomposition with the same inputs reuses the
    // load, while any change starts a new one.
    val load =
        remember(path, fallbackPath, side) {
            RemoteBitmapLoader.load(context, path, side, fallbackPath)
        }
    val result by load.collectAsState()
    when {
        result.bitmap != null -> {
            // Keyed on the bitmap, so the ImageBitmap wrapper is built once per decoded bitmap
            // rather than on every recomposition.
            val image = remember(result.bitmap) { result.bitmap!!.asImageBitmap() }
            Image(
                bitmap = image,
                contentDescription = contentDescription ?: path.substringAfterLast('/'),
                modifier = modifier,
                contentScale = contentScale,
            )
        }
        // The load finished without a bitmap, so a short error label is shown; the else branch
        // below is the still-loading state, which keeps the modifier's size with an empty box.
        result.done -> {
            Box(modifier, contentAlignment = Alignment.TopStart) {
                Text(
                    "无法预览",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        else -> Box(modifier)
    }
}

/** 降采样加载，受 [decodeLimiter] 限流 */
suspend fun decodeSampledSuspend(
    context: Context,
    path: String,
    maxSide: Int,
): Bitmap? {
    // The permit is released in finally, so an exception or a cancellation during the decode
    // cannot leak one and starve later decodes.
    decodeLimiter.acquire()
    try {
        return decodeSampledInner(context, path, maxSide)
    } finally {
        decodeLimiter.release()
    }
}

/**
 * Returns null when the source cannot be resolved, when a raster file reports no valid size, or
 * when the decode or SVG render fails.
 */
private suspend fun decodeSampledInner(
    context: Context,
    path: String,
    maxSide: Int,
): Bitmap? {
    val resolved = resolveImageSource(context, path) ?: return null
    if (resolved.endsWith(".svg", ignoreCase = true)) {
        val file = File(resolved)
        val svgBmp = decodeSvgFile(file, maxSide)
        // For http(s) paths, an SVG that does not render to a visible bitmap is deleted from disk.
        if (svgBmp == null && (path.startsWith("http://", true) || path.startsWith("https://", true))) file.delete()
        return svgBmp
    }
    // This bounds-only pass reads the width and height without allocating pixels, and those sizes
    // feed sampleSize.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    decodeInto(context, resolved, bounds)
    val w = bounds.outWidth
    val h = bounds.outHeight
    // A non-positive size means the data is not a decodable image; for http(s) paths the resolved
    // local file is deleted.
    if (w <= 0 || h <= 0) {
        if (path.startsWith("http://", true) || path.startsWith("https://", true)) {
            val f = File(resolved)
            if (f.isFile) f.delete()
        }
        return null
    }
    val opts =
        BitmapFactory.Options().apply {
            inSampleSize = sampleSize(w, h, maxSide)
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
    var bmp = decodeInto(context, resolved, opts)
    // A full decode that fails for an http(s) path also removes the resolved local file.
    if (bmp == null && (path.startsWith("http://", true) || path.startsWith("https://", true))) {
        val f = File(resolved)
        if (f.isFile) f.delete()
    }
    // craftyarncouncil.com 的图先裁掉四周近白留白
    if (bmp != null && path.contains("craftyarncouncil.com", ignoreCase = true)) {
        // If no crop applies or the crop fails, the uncropped bitmap is kept.
        bmp = cropNearWhiteMargin(bmp) ?: bmp
    }
    return bmp
}

private suspend fun resolveImageSource(context: Context, path: String): String? {
    return RemoteImageCache.resolveLocalPath(context, path)
}

/**
 * Paths starting with content: or file: are opened as URIs through the ContentResolver, and
 * anything else is treated as a plain filesystem path; a missing or zero-length file returns null
 * before BitmapFactory is called.
 */
private fun decodeInto(context: Context, path: String, opts: BitmapFactory.Options): Bitmap? {
    return when {
        path.startsWith("content:", ignoreCase = true) ||
            path.startsWith("file:", ignoreCase = true) -> {
            context.contentResolver.openInputStream(Uri.parse(path))?.use { ins ->
                BitmapFactory.decodeStream(ins, null, opts)
            }
        }
        else -> {
            val file = File(path.removePrefix("file://"))
            if (!file.exists() || file.length() == 0L) return null
            BitmapFactory.decodeFile(file.absolutePath, opts)
        }
    }
}

/**
 * Doubles the sample size while either side would still be at least maxSide after one more
 * halving. Example: 4000x3000 with maxSide 1000 goes to 2000x1500 (sample 2), then 1000x750
 * (sample 4), and stops because 500 and 375 are below 1000.
 */
private fun sampleSize(w: Int, h: Int, maxSide: Int): Int {
    var sample = 1
    var cw = w
    var ch = h
    while (cw / 2 >= maxSide || ch / 2 >= maxSide) {
        sample *= 2
        cw /= 2
        ch /= 2
    }
    return sample.coerceAtLeast(1)
}

/** 去掉贴近白色的四周留白；无需裁剪或失败时返回 null */
private fun cropNearWhiteMargin(
    src: Bitmap,
    threshold: Int = 248,
    pad: Int = 4,
): Bitmap? {
    val w = src.width
    val h = src.height
    // Bitmaps under 8 pixels on a side are left as they are.
    if (w < 8 || h < 8) return null
    var minX = w
    var minY = h
    var maxX = -1
    var maxY = -1
    // Samples about 120 points along the shorter side, so a 1200x800 bitmap is checked every 6th
    // pixel in both directions.
    val step = max(1, min(w, h) / 120)
    for (y in 0 until h step step) {
        for (x in 0 until w step step) {
            val c = src.getPixel(x, y)
            val a = Color.alpha(c)
            // Mostly transparent pixels (alpha below 16) count as margin, just like pixels whose
            // channels are all at least the threshold.
            val nearWhite =
                a < 16 || (
                    Color.red(c) >= threshold &&
                        Color.green(c) >= threshold &&
                        Color.blue(c) >= threshold
                )
            if (!nearWhite) {
                if (x < minX) minX = x
                if (y < minY) minY = y
                if (x > maxX) maxX = x
                if (y > maxY) maxY = y
            }
        }
    }
    // No pixel with content was found, so there is nothing to crop to.
    if (maxX < minX || maxY < minY) return null
    val left = (minX - pad).coerceAtLeast(0)
    val top = (minY - pad).coerceAtLeast(0)
    val right = (maxX + pad).coerceAtMost(w - 1)
    val bottom = (maxY + pad).coerceAtMost(h - 1)
    val cw = right - left + 1
    val ch = bottom - top + 1
    // Skips the crop when it would remove no more than two pixels from either dimension.
    if (cw >= w - 2 && ch >= h - 2) return null
    return runCatching { Bitmap.createBitmap(src, left, top, cw, ch) }.getOrNull()
}

/**
 * The white background is drawn first and every shape is forced to a black 2px stroke with no
 * fill, so the result is a line drawing.
 */
private fun decodeSvgFile(file: File, maxSide: Int): Bitmap? {
    if (!file.isFile || file.length() == 0L) return null
    // A read failure becomes an empty string, which the blank check then rejects.
    val raw = runCatching { file.readText() }.getOrDefault("")
    if (raw.isBlank()) return null
    // 没有可绘制节点的 SVG 直接放弃
    val hasDrawable =
        raw.contains("<path", true) ||
            raw.contains("<line", true) ||
            raw.contains("<polyline", true) ||
            raw.contains("<circle", true) ||
            raw.contains("<polygon", true) ||
            raw.contains("<ellipse", true) ||
            raw.contains("<rect", true)
    if (!hasDrawable) return null

    val out =
        runCatching {
            FileInputStream(file).use { fis ->
                val svg = SVG.getFromInputStream(fis)
                val viewBox = svg.documentViewBox
                // Size falls back from the document size to the viewBox and then to 100.
                val docW =
                    svg.documentWidth.takeIf { it > 0f } ?: viewBox?.width()?.takeIf { it > 0f } ?: 100f
                val docH =
                    svg.documentHeight.takeIf { it > 0f } ?: viewBox?.height()?.takeIf { it > 0f } ?: 100f
                // Scales the longer side to maxSide; a 200x100 document at maxSide 512 gives scale
                // 2.56 and a 512x256 bitmap.
                val scale = maxSide.toFloat() / max(docW, docH)
                val w = (docW * scale).roundToInt().coerceAtLeast(1)
                val h = (docH * scale).roundToInt().coerceAtLeast(1)
                val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                // 先铺白底再由 AndroidSVG 渲染
                bmp.eraseColor(android.graphics.Color.WHITE)
                val canvas = Canvas(bmp)
                // The document size is set to the bitmap size so rendering fills the canvas.
                svg.documentWidth = w.toFloat()
                svg.documentHeight = h.toFloat()
                val options =
                    RenderOptions.create()
                        // 所有图形统一为黑色描边、无填充
                        .css(
                            "path, line, polyline, polygon, circle, ellipse, rect { " +
                                "stroke: #000000; stroke-width: 2px; fill: none; }",
                        )
                svg.renderToCanvas(canvas, options)
                // A render that left the probed pixels white or transparent counts as failed and
                // returns null.
                if (isBlankBitmap(bmp)) null else bmp
            }
        }
            .getOrNull()
    return out
}

/**
 * Checks only the four corners and the centre, so a drawing that touches none of these points is
 * treated as blank.
 */
private fun isBlankBitmap(bmp: Bitmap): Boolean {
    val w = bmp.width
    val h = bmp.height
    val points =
        listOf(
            0 to 0,
            w - 1 to 0,
            0 to h - 1,
            w - 1 to h - 1,
            w / 2 to h / 2,
        )
    return points.all { (x, y) ->
        val c = bmp.getPixel(x.coerceIn(0, w - 1), y.coerceIn(0, h - 1))
        c == android.graphics.Color.WHITE || android.graphics.Color.alpha(c) == 0
    }
}
