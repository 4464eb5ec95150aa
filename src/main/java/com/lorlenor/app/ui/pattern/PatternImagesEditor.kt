/*
 * Shows a pattern's images in a wrapping grid, with a cover marker and a remove button under each
 * image, followed by an add tile. The tile's dropdown offers picking from the pattern, an external
 * search, the gallery or the camera. Every change is reported through callbacks, so the composable
 * itself only remembers whether the dropdown is open. A helper builds the search text from the
 * pattern's fields.
 */
package com.lorlenor.app.ui.pattern

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.lorlenor.app.platform.openXiaohongshuSearch
import com.lorlenor.app.ui.components.PicassoSectionTitle
import com.lorlenor.app.ui.components.ZoomableImage
import com.lorlenor.app.ui.components.rememberMarkedImageAddLaunchers

/**
 * The caller owns imagePaths and coverImagePath and must recompose with updated values after
 * onAddUris, onRemove or onSetCover fire, because nothing here changes the list.
 */
@Composable
fun PatternImagesEditor(
    imagePaths: List<String>,
    coverImagePath: String?,
    onAddUris: (List<String>) -> Unit,
    onRemove: (String) -> Unit,
    onSetCover: (String) -> Unit,
    modifier: Modifier = Modifier,
    onPickFromPattern: (() -> Unit)? = null,
    relatedSearchQuery: String = "",
) {
    // The tile tap sets this to true, and each menu action resets it before acting, so the menu is
    // already closed when a picker or another screen opens.
    var addMenu by remember { mutableStateOf(false) }
    // The launchers are created during composition rather than inside click handlers, and the URIs
    // they return are passed on to onAddUris as strings.
    val imageAdd =
        rememberMarkedImageAddLaunchers(
            onAddUris = onAddUris,
        )
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        PicassoSectionTitle("图片")
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // For example, paths [a, b] with a blank cover mark a, while a cover path that isn't
            // in the list marks nothing.
            imagePaths.forEach { path ->
                // Without an explicit cover, the first image counts as the cover.
                val selected =
                    path == coverImagePath || (coverImagePath.isNullOrBlank() && path == imagePaths.firstOrNull())
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // Each tile binds its own path into onSetCover, so tapping the star reports
                    // that image and not the current cover.
                    ZoomableImage(
                        path = path,
                        width = 88.dp,
                        height = 88.dp,
                        isCover = selected,
                        showCoverStar = true,
                        onSetCover = { onSetCover(path) },
                        contentScale = ContentScale.Crop,
                    )
                    TextButton(onClick = { onRemove(path) }) {
                        Text("移除")
                    }
                }
            }
            // Wrapping the tile and the menu in one Box anchors the DropdownMenu to the add tile.
            Box {
                Surface(
                    modifier =
                        Modifier
                            .size(88.dp)
                            .clickable { addMenu = true },
                    shape = MaterialTheme.shapes.medium,
                    tonalElevation = 1.dp,
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Text("+", style = MaterialTheme.typography.headlineSmall)
                    }
                }
                DropdownMenu(expanded = addMenu, onDismissRequest = { addMenu = false }) {
                    // This entry appears only when the caller supplies a handler.
                    if (onPickFromPattern != null) {
                        DropdownMenuItem(
                            text = { Text("从图解选取") },
                            onClick = {
                                addMenu = false
                                onPickFromPattern()
                            },
                        )
                    }
                    // This entry is hidden when the query is blank, which is what
                    // patternRelatedSearchQuery returns when every field is empty.
                    if (relatedSearchQuery.isNotBlank()) {
                        DropdownMenuItem(
                            text = { Text("小红书搜相关图片") },
                            onClick = {
                                addMenu = false
                                openXiaohongshuSearch(relatedSearchQuery)
                            },
                        )
                    }
                    DropdownMenuItem(
                        text = { Text("从相册选") },
                        onClick = {
                            addMenu = false
                            imageAdd.fromGallery()
                        },
                    )
                    DropdownMenuItem(
                        text = { Text("拍照/相机") },
                        onClick = {
                            addMenu = false
                            imageAdd.fromCamera()
                        },
                    )
                }
            }
        }
    }
}

/**
 * Fields are trimmed, null or empty ones are dropped, and exact duplicates are removed before
 * joining. For example, " Scarf ", "Ann", "Ann" becomes "Scarf Ann". The result is cut to 80
 * characters, which may split a word.
 */
fun patternRelatedSearchQuery(
    title: String,
    designer: String? = null,
    style: String? = null,
): String =
    listOf(title, designer, style)
        .mapNotNull { it?.trim()?.takeIf { v -> v.isNotEmpty() } }
        .distinct()
        .joinToString(" ")
        .take(80)
