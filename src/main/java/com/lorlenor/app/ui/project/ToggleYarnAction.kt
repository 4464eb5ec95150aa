/*
 * Binds one yarn at construction; each invocation passes its id to toggleYarn.
 */
package com.lorlenor.app.ui.project

import com.lorlenor.shared.domain.model.Yarn

internal class ToggleYarnAction(
  private val viewModel: ProjectCreateViewModel,
  private val yarn: Yarn,
) : () -> Unit {
  override fun invoke() {
    viewModel.toggleYarn(yarn.id)
  }
}
