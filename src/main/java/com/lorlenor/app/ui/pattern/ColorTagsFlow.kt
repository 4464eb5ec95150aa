/*
 * Each collect call runs the upstream flow through a new ColorTagsCollector, so every pattern list
 * produces one tag list.
 */
package com.lorlenor.app.ui.pattern

import com.lorlenor.shared.domain.model.Pattern
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * PatternListViewModel 用：从图案列表提取去重后的颜色标签列表（ASC）。
 */
class ColorTagsFlow(private val upstream: Flow<List<Pattern>>) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        upstream.collect(ColorTagsCollector(collector))
    }
}
