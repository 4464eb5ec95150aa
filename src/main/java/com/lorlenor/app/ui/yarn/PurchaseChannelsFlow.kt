/*
 * Wraps a flow of yarn lists so that each collection gets its own PurchaseChannelsCollector, which
 * receives channel lists instead of yarns.
 */
package com.lorlenor.app.ui.yarn

import com.lorlenor.shared.domain.model.Yarn
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PurchaseChannelsFlow(
	private val upstream: Flow<List<Yarn>>
): Flow<List<String>> {
	override suspend fun collect(collector: FlowCollector<List<String>>) = upstream.collect(PurchaseChannelsCollector(collector))
}
