/*
 * Exposes a yarn-list flow as a color-family flow, where each collect opens its own upstream
 * collection through a new ColorFamiliesCollector.
 */
package com.lorlenor.app.ui.yarn

import com.lorlenor.shared.domain.model.Yarn
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ColorFamiliesFlow(
    private val upstream: Flow<List<Yarn>>
) : Flow<List<Pair<Int, String>>> {
    override suspend fun collect(collector: FlowCollector<List<Pair<Int, String>>>) {
        upstream.collect(
            ColorFamiliesCollector(collector)
        )
    }
}
