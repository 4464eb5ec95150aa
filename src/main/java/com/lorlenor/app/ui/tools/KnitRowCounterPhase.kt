/*
 * Names the row counter's two phases: Setup, then Counting.
 */
package com.lorlenor.app.ui.tools

enum class KnitRowCounterPhase {
    Setup,
    Counting,
}
