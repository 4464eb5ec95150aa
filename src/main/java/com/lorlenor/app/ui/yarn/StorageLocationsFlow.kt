/*
 * Wraps a yarn-list flow so each collect feeds its lists through a new StorageLocationsCollector,
 * which reads the saved locations again on each emission.
 */
package com.lorlenor.app.ui.yarn

import com.lorlenor.shared.domain.model.Yarn
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class StorageLocationsFlow(
    private val upstream: Flow<List<Yarn>>
) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        upstream.collect(
            StorageLocationsCollector(collector)
        )
    }
}
