/*
 * Shows an image loaded from a local path that opens a full-screen preview dialog on tap and, on
 * long press, a menu of optional actions (set as cover, set as color card, export). ZoomableImage
 * keeps two pieces of local UI state: one drives the dialog and one drives the dropdown. The cover
 * and color-card flags choose the border and the corner badge. ImagePathList stacks one
 * ZoomableImage per path. It works out which path counts as the cover or the color card and binds
 * each callback to that path.
 */
package com.lorlenor.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.lorlenor.app.platform.LocalPathImage

/**
 * 可点击弹窗查看大图的本地路径图片。
 */
@Composable
fun ZoomableImage(
    path: String,
    modifier: Modifier = Modifier,
    width: Dp? = null,
    height: Dp? = 180.dp,
    isCover: Boolean = false,
    showCoverStar: Boolean = false,
    onSetCover: (() -> Unit)? = null,
    isColorCard: Boolean = false,
    onSetColorCard: (() -> Unit)? = null,
    onExport: (() -> Unit)? = null,
    contentScale: ContentScale = ContentScale.Crop,
) {
    // Both flags live only in this composition. The dialog and the menu start closed each time the
    // composable enters composition.
    var zoomed by remember { mutableStateOf(false) }
    var menuOpen by remember { mutableStateOf(false) }
    // A long press opens the menu only when at least one action callback exists, so an empty menu
    // is never shown.
    val hasMenu = onSetCover != null || onSetColorCard != null || onExport != null

    Box(contentAlignment = Alignment.TopStart) {
        // The caller's modifier is applied first. A null width fills the available width, and a
        // null height leaves height unconstrained. When both flags are true, the cover border wins
        // over the color-card border.
        LocalPathImage(
            path = path,
            modifier = modifier
                .then(if (width != null) Modifier.width(width) else Modifier.fillMaxWidth())
                .then(if (height != null) Modifier.height(height) else Modifier)
                .then(
                    if (isCover) Modifier.border(2.dp, MaterialTheme.colorScheme.primary)
                    else if (isColorCard) Modifier.border(2.dp, MaterialTheme.colorScheme.tertiary.copy(alpha = 0.85f))
                    else Modifier,
                )
                .combinedClickable(
                    onClick = { zoomed = true },
                    onLongClick = { if (hasMenu) menuOpen = true },
                ),
            contentScale = contentScale,
        )
        // `when` takes the first matching branch. A cover that also has showCoverStar set gets the
        // star even if it is the color card too. A cover without showCoverStar falls through to
        // the color-card check.
        when {
            isCover && showCoverStar ->
                Text(
                    text = "★",
                    modifier = Modifier.align(Alignment.TopEnd).padding(4.dp),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelLarge,
                )
            isColorCard ->
                Text(
                    text = "色卡",
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(4.dp)
                        .background(
                            MaterialTheme.colorScheme.tertiaryContainer.copy(alpha = 0.92f),
                            MaterialTheme.shapes.extraSmall,
                        )
                        .padding(horizontal = 4.dp, vertical = 1.dp),
                    color = MaterialTheme.colorScheme.onTertiaryContainer,
                    style = MaterialTheme.typography.labelSmall,
                )
        }
        // The menu is anchored in the same Box as the image. Each item closes the menu before
        // running its action.
        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
            if (onSetCover != null) {
                // This item is disabled when the image is already the cover. The `!isCover` check
                // in onClick guards the callback a second time.
                DropdownMenuItem(
                    text = { Text(if (isCover) "已是主图" else "设为主图") },
                    onClick = {
                        menuOpen = false
                        if (!isCover) onSetCover()
                    },
                    enabled = !isCover,
                )
            }
            if (onSetColorCard != null) {
                DropdownMenuItem(
                    text = { Text(if (isColorCard) "已是色卡图" else "设为色卡图") },
                    onClick = {
                        menuOpen = false
                        if (!isColorCard) onSetColorCard()
                    },
                    enabled = !isColorCard,
                )
            }
            // Export has no enabled condition and no guard, so it runs on every click.
            if (onExport != null) {
                DropdownMenuItem(
                    text = { Text("导出") },
                    onClick = {
                        menuOpen = false
                        onExport()
                    },
                )
            }
        }
    }

    // The dialog is composed only while `zoomed` is true. Turning off usePlatformDefaultWidth lets
    // the backdrop fill the whole screen.
    if (zoomed) {
        Dialog(
            onDismissRequest = { zoomed = false },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            // Tapping the dimmed backdrop dismisses the preview.
            BoxWithConstraints(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.72f))
                    .clickable { zoomed = false },
                contentAlignment = Alignment.Center,
            ) {
                // The image's own clickable has no indication and an empty handler. It consumes
                // taps on the image, so only taps outside the image close the dialog.
                val imageInteraction = remember { MutableInteractionSource() }
                // The 32dp subtracted from each bound covers the 16dp padding on both sides. For
                // example, a 400dp-wide window gives the image at most 368dp.
                LocalPathImage(
                    path = path,
                    modifier = Modifier
                        .padding(16.dp)
                        .sizeIn(maxWidth = maxWidth - 32.dp, maxHeight = maxHeight - 32.dp)
                        .clickable(
                            interactionSource = imageInteraction,
                            indication = null,
                            onClick = { /* 点图片空白处不关闭 */ },
                        ),
                    contentScale = ContentScale.Fit,
                )
            }
        }
    }
}

@Composable
fun ImagePathList(
    paths: List<String>,
    coverPath: String?,
    onSetCover: ((String) -> Unit)?,
    modifier: Modifier = Modifier,
    itemHeight: Dp = 180.dp,
    colorCardPath: String? = null,
    onSetColorCard: ((String) -> Unit)? = null,
) {
    Column(modifier = modifier) {
        paths.forEach { path ->
            val isCover = path == coverPath || (coverPath.isNullOrBlank() && path == paths.firstOrNull())
            // A null or blank colorCardPath marks no entry as the color card.
            val isColorCard = !colorCardPath.isNullOrBlank() && path == colorCardPath
            Column(modifier = Modifier.padding(vertical = 4.dp)) {
                // The cover border and the disabled cover item depend on onSetCover being present,
                // while the star follows isCover alone. A read-only list therefore shows the star
                // without a border.
                ZoomableImage(
                    path = path,
                    height = itemHeight,
                    isCover = isCover && onSetCover != null,
                    showCoverStar = isCover,
                    onSetCover = if (onSetCover != null) {
                        { onSetCover(path) }
                    } else {
                        // Without onSetCover, the cover menu item is left out.
                        null
                    },
                    isColorCard = isColorCard,
                    onSetColorCard = onSetColorCard?.let { { it(path) } },
                    contentScale = ContentScale.Fit,
                )
            }
        }
    }
}
