package com.lorlenor.app.ui.pattern

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset

/** Sets the displayed scale to the zoom value, clamped to 0.5..4.0, and centers the pan. */
internal suspend fun resetPatternReaderZoom(
    zoom: State<Float>,
    scale: MutableFloatState,
    panOffset: MutableState<Offset>,
) {
    // An out-of-range zoom is clamped, so 6.0 becomes 4.0.
    val target = zoom.value.coerceIn(0.5f, 4.0f)
    scale.floatValue = target
    panOffset.value = Offset.Zero
}
