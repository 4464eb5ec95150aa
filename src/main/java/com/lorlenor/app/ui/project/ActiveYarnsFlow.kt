/*
 * Wraps a source flow of yarn lists and collects it through an ActiveYarnsCollector. The filtering
 * therefore runs on every emission, separately for each collector.
 */
package com.lorlenor.app.ui.project

import com.lorlenor.shared.domain.model.Yarn

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** 毛线选择只显示可用库存，过滤掉草稿和已售出的毛线。 */
class ActiveYarnsFlow(
    private val source: Flow<List<Yarn>>,
) : Flow<List<Yarn>> {
    override suspend fun collect(collector: FlowCollector<List<Yarn>>) {
        source.collect(ActiveYarnsCollector(collector))
    }
}
