/*
 * Starts the system share chooser for plain text, or for text plus an image exposed through a
 * FileProvider content URI; a null, blank or missing image path falls back to text-only sharing.
 */
package com.lorlenor.shared.platform

import android.content.Context
import android.content.Intent

import androidx.core.content.FileProvider

import java.io.File

class AndroidShareSheet(
    private val context: Context,
) : ShareSheet {
    override fun shareText(text: String, title: String?) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
            putExtra(Intent.EXTRA_SUBJECT, title ?: "线外")
            // NEW_TASK lets a non-activity context start the activity; the chooser, being the
            // activity actually started, gets the flag too.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(
            Intent.createChooser(intent, title ?: "分享").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    override fun shareTextWithImage(text: String, imageAbsolutePath: String?, title: String?) {
        if (imageAbsolutePath.isNullOrBlank()) {
            shareText(text, title)
            return
        }
        val file = File(imageAbsolutePath)
        if (!file.exists()) {
            shareText(text, title)
            return
        }
        // The authority must match a FileProvider declared for this package, or getUriForFile
        // throws.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file,
        )
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "image/*"
            putExtra(Intent.EXTRA_TEXT, text)
            putExtra(Intent.EXTRA_STREAM, uri)
            // Grants the receiving app read access to the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(
            Intent.createChooser(intent, title ?: "分享").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
