/*
 * Adapts the view model's smartAdjust call to a no-argument callback.
 */
package com.lorlenor.app.ui.project

internal class ProjectCreateWizardSmartAdjust(
  private val viewModel: ProjectCreateViewModel,
) : () -> Unit {
  override fun invoke() {
    viewModel.smartAdjust()
  }
}
