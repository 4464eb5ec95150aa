/*
 * Forwards the step index it receives to the view model's goToStep.
 */
package com.lorlenor.app.ui.project

internal class ProjectCreateWizardGoToStep(
  private val viewModel: ProjectCreateViewModel,
) : (Int) -> Unit {
  override fun invoke(target: Int) {
    viewModel.goToStep(target)
  }
}
