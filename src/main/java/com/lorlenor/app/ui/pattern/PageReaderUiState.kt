/*
 * Bundles reader view state; defaults mean ruler off, no rulers, zero rotation.
 */
package com.lorlenor.app.ui.pattern

import com.lorlenor.shared.domain.model.ReaderRuler

data class PageReaderUiState(
    val rulerEnabled: Boolean = false,
    val rulers: List<ReaderRuler> = emptyList(),
    val rotationDegrees: Int = 0,
)
