/*
 * Forwards each yarn search string to the view model's setYarnSearch.
 */
package com.lorlenor.app.ui.project

internal class ProjectCreateWizardSetYarnSearch(
  private val viewModel: ProjectCreateViewModel,
) : (String) -> Unit {
  override fun invoke(value: String) {
    viewModel.setYarnSearch(value)
  }
}
