package com.lorlenor.app.platform

import android.graphics.Bitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.lorlenor.shared.domain.model.ArgbImage

/** pixels hold width × height packed ARGB values, row by row. */
fun ArgbImage.toImageBitmap(): ImageBitmap =
    Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).asImageBitmap()
