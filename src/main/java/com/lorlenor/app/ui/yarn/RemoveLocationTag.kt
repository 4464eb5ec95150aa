/*
 * Deletes a storage location tag from the store, clears it from every saved yarn and from the form
 * being edited, then refreshes the tag options.
 */
package com.lorlenor.app.ui.yarn

import com.lorlenor.app.platform.YarnTagOptionsStore
import com.lorlenor.shared.platform.currentTimeMillis
import kotlinx.coroutines.flow.update

// ── Custom tag management ───────────────────────────────────────────────────────

internal suspend fun YarnEditViewModel.removeLocationTag(name: String) {
    YarnTagOptionsStore.removeLocation(name)
    // clear from any yarn that still carries this tag
    yarnRepo.listAll().forEach { y ->
        if (y.storageLocation.equals(name, ignoreCase = true)) {
            yarnRepo.upsert(y.copy(storageLocation = null, updatedAt = currentTimeMillis()))
        }
    }
    // A cleared form field holds an empty string, while the saved yarn above stores null for the
    // same field.
    if (_form.value.storageLocation.equals(name, ignoreCase = true)) {
        _form.update { it.copy(storageLocation = "") }
    }
    refreshTagOptions()
}
