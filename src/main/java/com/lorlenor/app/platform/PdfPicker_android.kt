package com.lorlenor.app.platform

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Returns a function that opens the system document picker for PDFs; a picked document's URI
 * goes to onPicked, and cancelling calls nothing.
 */
@Composable
fun rememberPdfPicker(onPicked: (uri: String) -> Unit): () -> Unit {
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) onPicked(uri.toString())
    }
    return remember(launcher) { { launcher.launch(arrayOf("application/pdf")) } }
}
