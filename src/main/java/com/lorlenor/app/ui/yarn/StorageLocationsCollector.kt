/*
 * Builds, for each yarn list, the sorted set of storage locations from the saved entries plus
 * those the yarns use, and emits it downstream.
 */
package com.lorlenor.app.ui.yarn

import com.lorlenor.app.platform.YarnTagOptionsStore
import com.lorlenor.shared.domain.model.Yarn
import java.util.Locale
import kotlinx.coroutines.flow.FlowCollector

internal class StorageLocationsCollector(
    private val downstream: FlowCollector<List<String>>
) : FlowCollector<List<Yarn>> {
    override suspend fun emit(value: List<Yarn>) {
        // Only yarn locations are trimmed and blank-filtered; saved locations are taken as listed.
        val stored =
            value
                .mapNotNull { it.storageLocation?.trim()?.takeIf(String::isNotBlank) }
        // Saved locations first, then the ones in use; duplicates are dropped ignoring case.
        val merged =
            (
                YarnTagOptionsStore.listLocations() +
                    stored
                )
                .distinctBy {
                    // So a saved "Shelf" wins over a yarn's "shelf".
                    it.lowercase(
                        Locale.ROOT
                    )
                }
                .sorted()
        downstream.emit(merged)
    }
}
