/*
 * Lays out the body text with StaticLayout on a 1080 px canvas with 48 px padding, then decodes
 * each of the yarn's photos and stacks them below the text at the full inner width, keeping each
 * photo's aspect ratio. The poster is written as a JPEG at quality 90 into the app folder and
 * compressed again into MediaStore. The result holds the file path, whether the gallery save
 * worked and how many photos were drawn. Photo bitmaps are recycled as they are drawn, and the
 * poster after both saves.
 */
package com.lorlenor.app.platform

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.provider.MediaStore
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import com.lorlenor.shared.domain.model.Yarn
import com.lorlenor.shared.platform.AppFileStore
import java.io.File
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/**
 * The Xianyu long poster: the listing text on top, then the yarn's photos one below the other,
 * saved under yarns/xianyu and copied to the gallery (Pictures/Lorlenor/Xianyu). Blocking; the
 * caller runs it on the IO dispatcher.
 */
object YarnSharePoster : KoinComponent {
    private const val Width = 1080
    private const val Pad = 48

    fun buildAndSaveXianyuPoster(yarn: Yarn, bodyText: String): XianyuPosterResult {
        val textPaint = TextPaint(TextPaint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = 40f
        }
        val layout = StaticLayout.Builder
            .obtain(bodyText, 0, bodyText.length, textPaint, Width - Pad * 2)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .build()
        val photos = yarn.imagePaths.mapNotNull { loadPhoto(it) }
        // Each photo is drawn 984 px wide (1080 − 2 × 48), with its height in proportion by
        // integer division; e.g. a 2000 × 1500 photo gets 1500 × 984 / 2000 = 738 px.
        val photoHeights = photos.map { it.height * (Width - Pad * 2) / it.width }
        // The height is the padding, the text, each photo plus the padding after it, and one
        // closing padding; with no photos it is 48 + text + 48.
        val height = Pad + layout.height + photoHeights.sumOf { it + Pad } + Pad
        val poster = Bitmap.createBitmap(Width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(poster)
        canvas.drawColor(Color.WHITE)
        // save, translate and restore put the text at the padding offset without shifting the
        // coordinates the photos use.
        canvas.save()
        canvas.translate(Pad.toFloat(), Pad.toFloat())
        layout.draw(canvas)
        canvas.restore()
        // Photos start one padding below the text.
        var y = Pad + layout.height + Pad
        photos.forEachIndexed { i, photo ->
            canvas.drawBitmap(photo, null, Rect(Pad, y, Width - Pad, y + photoHeights[i]), null)
            y += photoHeights[i] + Pad
            photo.recycle()
        }
        // The name joins the first 8 characters of the yarn id with the current time, so exports
        // made in different milliseconds get separate files.
        val fileName = "xianyu_${yarn.id.take(8)}_${System.currentTimeMillis()}.jpg"
        val dir = File(get<AppFileStore>().yarnsDir(), "xianyu").apply { mkdirs() }
        val file = File(dir, fileName)
        file.outputStream().use { poster.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The gallery copy compresses the bitmap again rather than copying the written file.
        val saved = saveToGallery(poster, fileName)
        poster.recycle()
        return XianyuPosterResult(file.absolutePath, saved, photos.size)
    }

    /** A photo that is missing or can't be decoded is left out; large ones are subsampled. */
    private fun loadPhoto(path: String): Bitmap? = runCatching {
        val file = File(path.removePrefix("file://")).takeIf { it.isFile } ?: return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        var sample = 1
        // Only the width drives the sample; it doubles while half the width still reaches 1080.
        // E.g. a photo 4032 px wide decodes at sample 2, giving 2016 px.
        while (bounds.outWidth / (sample * 2) >= Width) sample *= 2
        BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })
    }.getOrNull()?.takeIf { it.width > 0 && it.height > 0 }

    private fun saveToGallery(bitmap: Bitmap, displayName: String): Boolean = runCatching {
        val resolver = get<Context>().contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Lorlenor/Xianyu")
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
        }
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return false
        val written = runCatching {
            val out = resolver.openOutputStream(uri) ?: return@runCatching false
            out.use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }.getOrDefault(false)
        // A failed write deletes the half-made row and returns false.
        if (!written) {
            resolver.delete(uri, null, null)
            return false
        }
        // Clearing IS_PENDING publishes the image on Android 10 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.clear()
            values.put(MediaStore.Images.Media.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
        }
        true
    }.getOrDefault(false)
}
