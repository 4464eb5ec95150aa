/*
 * Each collect call runs the upstream pattern-list flow through a new YarnLabelsCollector,
 * emitting one label list per upstream emission.
 */
package com.lorlenor.app.ui.pattern

import com.lorlenor.shared.domain.model.Pattern
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * PatternListViewModel 用：从图案列表提取去重后的纱线材质标签列表。
 */
class YarnLabelsFlow(private val upstream: Flow<List<Pattern>>) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        upstream.collect(YarnLabelsCollector(collector))
    }
}
