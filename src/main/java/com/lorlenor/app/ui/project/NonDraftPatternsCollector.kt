/*
 * Passes each pattern list from the upstream flow to the downstream collector with draft patterns
 * removed. NonDraftPatternsFlow creates one for every collect call.
 */
package com.lorlenor.app.ui.project

import com.lorlenor.shared.domain.model.Pattern

import kotlinx.coroutines.flow.FlowCollector

/** 过滤掉草稿图样，只保留正式图样库。 */
class NonDraftPatternsCollector(
    private val downstream: FlowCollector<List<Pattern>>,
) : FlowCollector<List<Pattern>> {
    override suspend fun emit(value: List<Pattern>) {
        downstream.emit(value.filter { !it.isDraft })
    }
}
