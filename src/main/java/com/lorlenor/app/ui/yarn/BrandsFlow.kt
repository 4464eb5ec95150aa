package com.lorlenor.app.ui.yarn

import com.lorlenor.shared.domain.model.Yarn
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Cold flow: every collect restarts upstream and emits one brand list per yarn list.
 */
internal class BrandsFlow(
    private val upstream: Flow<List<Yarn>>
) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        upstream.collect(
            BrandsCollector(collector)
        )
    }
}
