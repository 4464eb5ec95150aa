/*
 * Binds one pattern at construction; each invocation passes that pattern's id to selectPattern.
 */
package com.lorlenor.app.ui.project

import com.lorlenor.shared.domain.model.Pattern

internal class SelectPatternAction(
  private val viewModel: ProjectCreateViewModel,
  private val pattern: Pattern,
) : () -> Unit {
  override fun invoke() {
    viewModel.selectPattern(pattern.id)
  }
}
