/*
 * Passes needle size text as is to the view model's setNeedleMm.
 */
package com.lorlenor.app.ui.project

internal class ProjectCreateWizardSetNeedleMm(
  private val viewModel: ProjectCreateViewModel,
) : (String) -> Unit {
  override fun invoke(value: String) {
    viewModel.setNeedleMm(value)
  }
}
