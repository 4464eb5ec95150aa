/*
 * A scaled page rectangle, given as a left and top offset plus a size.
 */
package com.lorlenor.app.ui.pattern

internal data class ScaledPageLayout(
    val left: Float,
    val top: Float,
    val width: Float,
    val height: Float,
)
