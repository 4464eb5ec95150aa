/*
 * Wraps the view model's clearSelection call as a parameterless callback.
 */
package com.lorlenor.app.ui.yarn

private class ClearYarnSelection(
    private val viewModel: YarnListViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.clearSelection()
}
