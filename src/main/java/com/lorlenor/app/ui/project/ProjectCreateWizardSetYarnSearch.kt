package com.lorlenor.app.ui.project

/**
 * The search text is forwarded on every change, including when it is empty.
 */
internal class ProjectCreateWizardSetYarnSearch(
  private val viewModel: ProjectCreateViewModel,
) : (String) -> Unit {
  override fun invoke(p1: String) {
    viewModel.setYarnSearch(p1)
  }
}
