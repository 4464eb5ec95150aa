/*
 * Merges the tags saved in YarnTagOptionsStore with the storage locations and purchase channels
 * found on saved yarns, then publishes deduplicated, sorted lists to _locationTags and
 * _channelTags.
 */
package com.lorlenor.app.ui.yarn

import com.lorlenor.app.platform.YarnTagOptionsStore
import com.lorlenor.shared.domain.model.PurchaseChannel
import com.lorlenor.shared.domain.model.Yarn

// ── Helpers ───────────────────────────────────────────────────────────────────

internal suspend fun YarnEditViewModel.rebuildTagOptions(allYarns: List<Yarn>? = null) {
    // A caller that already holds the yarn list can pass it in and skip a repository read.
    val yarns = allYarns ?: yarnRepo.listAll()
    val locFromYarns = yarns.mapNotNull { it.storageLocation?.trim()?.takeIf { s -> s.isNotBlank() } }
    val chanFromYarns = yarns.mapNotNull { it.purchaseChannel?.trim()?.takeIf { s -> s.isNotBlank() } }
    // distinctBy keeps the first spelling it sees, so a stored tag beats a yarn's casing: stored
    // "Shelf" and yarn "shelf" give only "Shelf".
    _locationTags.value = (YarnTagOptionsStore.listLocations() + locFromYarns)
        .distinctBy { it.lowercase() }
        .sorted()
    // default channels first in their predefined order, the rest alphabetically
    _channelTags.value = (YarnTagOptionsStore.listChannels() + chanFromYarns)
        .distinctBy { it.lowercase() }
        .sortedWith(compareBy({ PurchaseChannel.defaultLabels.indexOf(it).takeIf { i -> i >= 0 } ?: 100 }, { it }))
}
