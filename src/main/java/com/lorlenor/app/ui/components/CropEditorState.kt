/*
 * Holds Compose-observable crop editor state, so any composable that reads these properties
 * recomposes when a caller assigns them.
 */
package com.lorlenor.app.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.lorlenor.app.platform.ImageTextMark

internal class CropEditorState {
    /**
     * All four edges start at 0.08.
     */
    var left by mutableFloatStateOf(0.08f)
    var top by mutableFloatStateOf(0.08f)
    var right by mutableFloatStateOf(0.08f)
    var bottom by mutableFloatStateOf(0.08f)
    /**
     * Assigning texts replaces the whole list.
     */
    var texts by mutableStateOf(emptyList<ImageTextMark>())
}
