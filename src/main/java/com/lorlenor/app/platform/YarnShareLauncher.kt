/*
 * Builds a share intent for text and image paths aimed at one fixed app package, and falls back to
 * a system chooser when that app cannot be started. Paths that are not existing files are dropped,
 * and the remaining files are exposed through the app's FileProvider with read access granted to
 * the receiver.
 */
package com.lorlenor.app.platform

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/** 分享到小红书（含多图） */
object YarnShareLauncher : KoinComponent {

    fun shareToXiaohongshu(text: String, imagePaths: List<String>) {
        val context: Context = get()
        val uris = imagePaths.mapNotNull { path ->
            pathToUri(context, path)
        }
        // No usable images sends text only, one image uses ACTION_SEND, and more use
        // ACTION_SEND_MULTIPLE; three valid paths give one intent carrying three URIs.
        val intent = when {
            uris.isEmpty() -> Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, text)
            }
            uris.size == 1 -> Intent(Intent.ACTION_SEND).apply {
                type = "image/*"
                putExtra(Intent.EXTRA_TEXT, text)
                putExtra(Intent.EXTRA_STREAM, uris.first())
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            else -> Intent(Intent.ACTION_SEND_MULTIPLE).apply {
                type = "image/*"
                putExtra(Intent.EXTRA_TEXT, text)
                putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        }.apply {
            // The context comes from Koin rather than an Activity, so starting without NEW_TASK
            // would fail from an application context.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            setPackage("com.xingin.xhs")
        }
        launchOrChooser(context, intent, "分享到小红书")
    }

    private fun pathToUri(context: Context, path: String) =
        File(path.removePrefix("file://")).takeIf { it.isFile }?.let { file ->
            FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                file,
            )
        }

    // 直接启动失败时，去掉包名限制改用系统选择器
    private fun launchOrChooser(context: Context, intent: Intent, title: String) {
        // Any failure, such as the target app not being installed, triggers the chooser; the
        // chooser start itself is not wrapped.
        val ok = runCatching { context.startActivity(intent) }.isSuccess
        if (!ok) {
            intent.setPackage(null)
            context.startActivity(Intent.createChooser(intent, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
