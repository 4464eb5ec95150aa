package com.lorlenor.app.ui.pattern

/**
 * File-private adapter; forwards the string to setCoverImage without checking it.
 */
private class SetCoverImageFunction(
    private val receiver: PatternDetailViewModel,
) : (String) -> Unit {
    override fun invoke(p1: String) {
        receiver.setCoverImage(p1)
    }
}
