/*
 * Renames a purchase-channel tag in the options store, each matching stored yarn and the open
 * form, then reloads tag options.
 */
package com.lorlenor.app.ui.yarn

import com.lorlenor.app.platform.YarnTagOptionsStore
import com.lorlenor.shared.platform.currentTimeMillis
import kotlinx.coroutines.flow.update

/** Rename 购买渠道 label: rewrite matching yarns + the edited form, then refresh tag options. */
internal suspend fun YarnEditViewModel.renameChannelTag(from: String, to: String) {
    YarnTagOptionsStore.renameChannel(from, to)
    // Matching ignores case, so renaming "shop" to " Mall " stores "Mall" on yarns tagged "Shop"
    // or "SHOP".
    for (y in yarnRepo.listAll()) if (y.purchaseChannel.equals(from, ignoreCase = true)) yarnRepo.upsert(y.copy(purchaseChannel = to.trim(), updatedAt = currentTimeMillis()))
    if (_form.value.purchaseChannel.equals(from, ignoreCase = true)) _form.update { it.copy(purchaseChannel = to.trim()) }
    refreshTagOptions()
}
