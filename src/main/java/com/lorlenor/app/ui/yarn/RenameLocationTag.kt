/*
 * Renames a storage-location tag in the options store, each matching stored yarn and the open
 * form, then reloads tag options.
 */
package com.lorlenor.app.ui.yarn

import com.lorlenor.app.platform.YarnTagOptionsStore
import com.lorlenor.shared.platform.currentTimeMillis
import kotlinx.coroutines.flow.update

/** Rename 存放地点 label. */
internal suspend fun YarnEditViewModel.renameLocationTag(from: String, to: String) {
    YarnTagOptionsStore.renameLocation(from, to)
    for (y in yarnRepo.listAll()) if (y.storageLocation.equals(from, ignoreCase = true)) yarnRepo.upsert(y.copy(storageLocation = to.trim(), updatedAt = currentTimeMillis()))
    // The loop only rewrites stored yarns, so the open form needs its own check.
    if (_form.value.storageLocation.equals(from, ignoreCase = true)) _form.update { it.copy(storageLocation = to.trim()) }
    refreshTagOptions()
}
