/*
 * Forwards each emitted zoom value to the view model's setZoom.
 */
package com.lorlenor.app.ui.pattern

import kotlinx.coroutines.flow.FlowCollector

internal class PatternReaderZoomCollector(
    private val viewModel: PatternReaderViewModel,
) : FlowCollector<Float> {
    override suspend fun emit(value: Float) {
        viewModel.setZoom(value)
    }
}
