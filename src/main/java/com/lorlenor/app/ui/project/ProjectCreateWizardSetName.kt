/*
 * Forwards each name string it receives to the view model's setName.
 */
package com.lorlenor.app.ui.project

internal class ProjectCreateWizardSetName(
  private val viewModel: ProjectCreateViewModel,
) : (String) -> Unit {
  override fun invoke(value: String) {
    viewModel.setName(value)
  }
}
