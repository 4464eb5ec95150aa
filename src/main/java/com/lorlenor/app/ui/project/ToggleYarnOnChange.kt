/*
 * Binds one yarn; on each change its id goes to toggleYarn, whatever the checked value.
 */
package com.lorlenor.app.ui.project

import com.lorlenor.shared.domain.model.Yarn

internal class ToggleYarnOnChange(
  private val viewModel: ProjectCreateViewModel,
  private val yarn: Yarn,
) : (Boolean) -> Unit {
  override fun invoke(checked: Boolean) {
    viewModel.toggleYarn(yarn.id)
  }
}
