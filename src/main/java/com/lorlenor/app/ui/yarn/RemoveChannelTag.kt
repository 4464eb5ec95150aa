/*
 * Deletes a purchase channel tag from the store, clears it from matching yarns and from the open
 * form, then refreshes the tag options.
 */
package com.lorlenor.app.ui.yarn

import com.lorlenor.app.platform.YarnTagOptionsStore
import com.lorlenor.shared.platform.currentTimeMillis
import kotlinx.coroutines.flow.update

internal suspend fun YarnEditViewModel.removeChannelTag(name: String) {
    YarnTagOptionsStore.removeChannel(name)
    // Matching ignores case, so removing "Market" also clears yarns saved as "market".
    yarnRepo.listAll().forEach { y ->
        if (y.purchaseChannel.equals(name, ignoreCase = true)) {
            yarnRepo.upsert(y.copy(purchaseChannel = null, updatedAt = currentTimeMillis()))
        }
    }
    if (_form.value.purchaseChannel.equals(name, ignoreCase = true)) {
        _form.update { it.copy(purchaseChannel = "") }
    }
    refreshTagOptions()
}
