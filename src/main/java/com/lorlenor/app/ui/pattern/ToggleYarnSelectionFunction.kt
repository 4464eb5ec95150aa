package com.lorlenor.app.ui.pattern

/**
 * File-private adapter; forwards the string to toggleYarnSelection without checking it.
 */
private class ToggleYarnSelectionFunction(
    private val receiver: PatternDetailViewModel,
) : (String) -> Unit {
    override fun invoke(p1: String) {
        receiver.toggleYarnSelection(p1)
    }
}
