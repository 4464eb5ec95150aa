/*
 * Also a no-argument callback; each invocation calls the view model's nextStep.
 */
package com.lorlenor.app.ui.project

internal class NextStepAltAction(
  private val viewModel: ProjectCreateViewModel,
) : () -> Unit {
  override fun invoke() {
    viewModel.nextStep()
  }
}
