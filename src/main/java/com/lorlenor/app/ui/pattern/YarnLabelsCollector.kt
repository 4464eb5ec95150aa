/*
 * Collects the yarn material labels of every pattern in each emitted list, trims, dedups and
 * orders them, then forwards the result downstream.
 */
package com.lorlenor.app.ui.pattern

import com.lorlenor.shared.domain.model.Pattern
import com.lorlenor.shared.domain.yarn.yarnMaterialLabels
import kotlinx.coroutines.flow.FlowCollector

internal class YarnLabelsCollector(
    private val downstream: FlowCollector<List<String>>,
) : FlowCollector<List<Pattern>> {
    override suspend fun emit(value: List<Pattern>) {
        val labels = value
            .flatMap(Pattern::yarnMaterialLabels)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinctBy { it.lowercase() }
            .sortedWith(compareBy<String> { it.lowercase() }.thenBy { it })
        downstream.emit(labels)
    }
}
