/*
 * Binds one pattern; each toggle passes its id to selectPattern, whatever the checked value.
 */
package com.lorlenor.app.ui.project

import com.lorlenor.shared.domain.model.Pattern

internal class SelectPatternOnToggle(
  private val viewModel: ProjectCreateViewModel,
  private val pattern: Pattern,
) : (Boolean) -> Unit {
  override fun invoke(checked: Boolean) {
    viewModel.selectPattern(pattern.id)
  }
}
