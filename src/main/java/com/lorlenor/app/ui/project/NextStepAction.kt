/*
 * Adapts the view model's nextStep call to a no-argument callback.
 */
package com.lorlenor.app.ui.project

internal class NextStepAction(
  private val viewModel: ProjectCreateViewModel,
) : () -> Unit {
  override fun invoke() {
    viewModel.nextStep()
  }
}
