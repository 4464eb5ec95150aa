package com.lorlenor.app.ui.yarn

import com.lorlenor.shared.platform.currentTimeMillis

/** Marks every yarn in [ids] as sold and clears the selection. */
internal class MarkSoldTask(
  private val ids: Set<String>,
  private val model: YarnListViewModel,
) {
  suspend fun execute() {
    // All yarns marked in this call share one updatedAt value.
    val now = currentTimeMillis()
    for (id in ids) {
      // Ids with no stored yarn are skipped without error.
      val y = model.yarnRepo.getById(id) ?: continue
      model.yarnRepo.upsert(y.copy(sold = true, updatedAt = now))
    }
    model.clearSelection()
  }
}
