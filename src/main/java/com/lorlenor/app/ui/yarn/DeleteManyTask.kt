package com.lorlenor.app.ui.yarn

/** Deletes all yarns in [ids] and clears the selection. */
internal class DeleteManyTask(
  private val ids: Set<String>,
  private val model: YarnListViewModel,
) {
  suspend fun execute() {
    // Deletes run one at a time; a failure stops the rest and skips clearing the selection.
    ids.forEach { model.yarnRepo.delete(it) }
    model.clearSelection()
  }
}
