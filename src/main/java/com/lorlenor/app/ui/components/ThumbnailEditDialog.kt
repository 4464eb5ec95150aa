/*
 * Shows a dialog for editing a caller-owned list of image paths, with thumbnails, a cover marker,
 * per-image removal and buttons to add images from the gallery or camera. The dialog holds no list
 * state of its own: removals, cover choice and added URIs go out through the callbacks, and it
 * redraws only from the imagePaths and coverPath passed back in. While the image add launchers
 * report markup in progress, nothing is drawn.
 */
package com.lorlenor.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

@Composable
fun ThumbnailEditDialog(
    title: String,
    imagePaths: List<String>,
    coverPath: String?,
    onAddUris: (List<String>) -> Unit,
    onRemove: (String) -> Unit,
    onSetCover: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Called on every composition, before the early return, so the launchers and their markup
    // state stay remembered while the dialog is hidden.
    val imageAdd = rememberMarkedImageAddLaunchers(onAddUris = onAddUris)
    // Hide the dialog while image markup is active.
    if (imageAdd.isMarkupActive) return

    // Dismissing outside the dialog and the confirm button both call onDismiss, so closing has one
    // outcome.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    text = "相册可多选。导入后可裁剪、加文字。点击放大，长按设为主图。",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // An empty list shows only the placeholder text, though the add buttons below
                // still appear.
                if (imagePaths.isEmpty()) {
                    Text("暂无图片", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                } else {
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // With coverPath "b" and paths [a, b], only b is marked. With a coverPath
                        // that matches no path, none is. If a path appears twice, both copies get
                        // the same mark.
                        for (path in imagePaths) {
                            // Without an explicit cover, the first image counts as the cover.
                            val isCover = path == coverPath || (coverPath.isNullOrBlank() && path == imagePaths.firstOrNull())
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                // The cover callback is bound to this path, so the caller receives
                                // the path, not an index.
                                ZoomableImage(
                                    path = path,
                                    width = 88.dp,
                                    height = 88.dp,
                                    showCoverStar = isCover,
                                    onSetCover = { onSetCover(path) },
                                    contentScale = ContentScale.Crop,
                                )
                                if (isCover) {
                                    Text("主图", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
                                }
                                // Removal is keyed by path, so duplicate paths can't be told apart
                                // by the caller.
                                TextButton(onClick = { onRemove(path) }) { Text("删除") }
                            }
                        }
                    }
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = imageAdd.fromGallery) { Text("相册多选") }
                    OutlinedButton(onClick = imageAdd.fromCamera) { Text("拍照") }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("完成") } },
    )
}
