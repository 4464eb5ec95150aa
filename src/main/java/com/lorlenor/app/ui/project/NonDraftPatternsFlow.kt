/*
 * Wraps a source flow of pattern lists and collects it through a NonDraftPatternsCollector. The
 * draft filter therefore runs on every emission, separately for each collector that subscribes.
 */
package com.lorlenor.app.ui.project

import com.lorlenor.shared.domain.model.Pattern

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** 过滤掉草稿图样，只保留正式图样库。 */
class NonDraftPatternsFlow(
    private val source: Flow<List<Pattern>>,
) : Flow<List<Pattern>> {
    override suspend fun collect(collector: FlowCollector<List<Pattern>>) {
        source.collect(NonDraftPatternsCollector(collector))
    }
}
