/*
 * Asks the view model to toggle the liked status of the captured pattern by its id.
 */
package com.lorlenor.app.ui.pattern

internal class ToggleLiked(
    private val viewModel: PatternListViewModel,
    private val pattern: com.lorlenor.shared.domain.model.Pattern,
) : () -> Unit {
    override fun invoke() { viewModel.toggleLiked(pattern.id) }
}
