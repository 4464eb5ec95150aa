/*
 * Wraps a downstream collector and forwards each emitted yarn list with draft and sold yarns
 * removed.
 */
package com.lorlenor.app.ui.tools

import com.lorlenor.shared.domain.model.Yarn

import kotlinx.coroutines.flow.FlowCollector

class ActiveYarnsCollector(
    private val downstream: FlowCollector<List<Yarn>>,
) : FlowCollector<List<Yarn>> {
    override suspend fun emit(value: List<Yarn>) {
        downstream.emit(value.filter { !it.isDraft && !it.sold })
    }
}
