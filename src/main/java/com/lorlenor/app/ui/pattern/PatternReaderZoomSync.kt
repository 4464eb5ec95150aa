/*
 * Pushes the displayed scale to the view model once it has rested for 400 ms, skipping values
 * equal to the last one sent; suspends until cancelled.
 */
package com.lorlenor.app.ui.pattern

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.snapshotFlow

import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged

internal suspend fun syncPatternReaderZoom(
    scale: MutableFloatState,
    viewModel: PatternReaderViewModel,
) {
    snapshotFlow { scale.floatValue }
        .debounce(400)
        .distinctUntilChanged()
        .collect(PatternReaderZoomCollector(viewModel))
}
