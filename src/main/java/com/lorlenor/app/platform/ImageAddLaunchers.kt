/*
 * Builds two remembered actions for adding images from Compose. One opens the system picker for
 * multiple images of any image type. The other creates a new cache file, exposes it through the
 * app's FileProvider and launches the camera into it. Both report results to onImages as URI
 * strings.
 */
package com.lorlenor.app.platform

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import java.io.File

data class ImageAddLaunchers(
    val fromGallery: () -> Unit,
    val fromCamera: () -> Unit,
)

/**
 * Gallery multi-select and camera capture; [onImages] gets the picked or taken images as URI
 * strings, and is not called when nothing was picked or the capture was cancelled.
 */
@Composable
fun rememberImageAddLaunchers(onImages: (List<String>) -> Unit): ImageAddLaunchers {
    val context = LocalContext.current
    val gallery =
        rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
            if (uris.isNotEmpty()) onImages(uris.map { it.toString() })
        }
    /**
     * TakePicture only reports success, so the target URI is kept in this remembered one-slot
     * array between launch and result. It is cleared before onImages runs, so one capture is never
     * reported twice.
     */
    val pendingCapture = remember { arrayOfNulls<Uri>(1) }
    val camera =
        rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
            val uri = pendingCapture[0]
            pendingCapture[0] = null
            if (saved && uri != null) onImages(listOf(uri.toString()))
        }
    /**
     * Keyed on both launchers, so the returned lambdas are rebuilt only when a launcher instance
     * changes.
     */
    return remember(gallery, camera) {
        ImageAddLaunchers(
            fromGallery = { gallery.launch("image/*") },
            fromCamera = {
                val dir = File(context.cacheDir, "camera").apply { mkdirs() }
                val file = File(dir, "capture_${System.currentTimeMillis()}.jpg")
                val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
                pendingCapture[0] = uri
                camera.launch(uri)
            },
        )
    }
}
