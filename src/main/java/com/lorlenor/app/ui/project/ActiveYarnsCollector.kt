/*
 * Passes each yarn list from the upstream flow to the downstream collector with draft and sold
 * yarns removed. ActiveYarnsFlow creates one for every collect call.
 */
package com.lorlenor.app.ui.project

import com.lorlenor.shared.domain.model.Yarn

import kotlinx.coroutines.flow.FlowCollector

/** 毛线选择只显示可用库存，过滤掉草稿和已售出的毛线。 */
class ActiveYarnsCollector(
    private val downstream: FlowCollector<List<Yarn>>,
) : FlowCollector<List<Yarn>> {
    override suspend fun emit(value: List<Yarn>) {
        downstream.emit(value.filter { !it.isDraft && !it.sold })
    }
}
