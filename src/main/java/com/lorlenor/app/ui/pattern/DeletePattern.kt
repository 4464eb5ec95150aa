/*
 * Zero-argument callback that asks the view model to delete the captured pattern by its id.
 */
package com.lorlenor.app.ui.pattern

internal class DeletePattern(
    private val viewModel: PatternListViewModel,
    private val pattern: com.lorlenor.shared.domain.model.Pattern,
) : () -> Unit {
    override fun invoke() { viewModel.delete(pattern.id) }
}
