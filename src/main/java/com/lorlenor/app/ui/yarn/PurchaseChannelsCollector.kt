/*
 * Turns each emitted yarn list into a sorted list of purchase channel names, merging the stored
 * channel options with the channels found on the yarns, and passes it downstream.
 */
package com.lorlenor.app.ui.yarn

import com.lorlenor.app.platform.YarnTagOptionsStore
import com.lorlenor.shared.domain.model.Yarn
import kotlinx.coroutines.flow.FlowCollector

class PurchaseChannelsCollector(
	private val downstream: FlowCollector<List<String>>
): FlowCollector<List<Yarn>> {
	override suspend fun emit(value: List<Yarn>) {
        // Channels that are null or blank are dropped, and the rest are trimmed.
        val stored = value.mapNotNull { it.purchaseChannel?.trim()?.takeIf { s -> s.isNotBlank() } }
        // Preloaded channels come first, so their spelling wins: a preloaded "Wool Shop" beats a
        // yarn's "wool shop". The store is read on every emission.
        val preloaded = YarnTagOptionsStore.listChannels()
        // Case-insensitive de-duplication, keeping the first spelling seen.
        return downstream.emit((preloaded + stored)
            .distinctBy { it.lowercase() }
            .sortedWith(compareBy<String> { it.lowercase() }.thenBy { it }))
    }
}
