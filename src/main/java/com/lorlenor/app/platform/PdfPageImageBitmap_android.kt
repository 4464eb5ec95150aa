/*
 * Wraps a PDF page's ARGB pixel array in an ARGB_8888 Android bitmap and exposes it as a Compose
 * ImageBitmap.
 */
package com.lorlenor.app.platform

import android.graphics.Bitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.lorlenor.shared.platform.PdfPageImage

fun PdfPageImage.toImageBitmap(): ImageBitmap {
    val bmp = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888)
    return bmp.asImageBitmap()
}
