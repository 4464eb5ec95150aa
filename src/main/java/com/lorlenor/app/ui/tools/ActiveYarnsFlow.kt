/*
 * Wraps an upstream yarn-list flow so each collector gets lists passed through
 * ActiveYarnsCollector, without drafts or sold yarns.
 */
package com.lorlenor.app.ui.tools

import com.lorlenor.shared.domain.model.Yarn

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ActiveYarnsFlow(
    private val upstream: Flow<List<Yarn>>,
) : Flow<List<Yarn>> {
    override suspend fun collect(collector: FlowCollector<List<Yarn>>) {
        upstream.collect(ActiveYarnsCollector(collector))
    }
}
