/*
 * Emits, for each yarn list, the weights used in it once each, in the enum's declaration order.
 */
package com.lorlenor.app.ui.yarn

import com.lorlenor.shared.domain.model.Yarn
import com.lorlenor.shared.domain.model.YarnWeight
import kotlinx.coroutines.flow.FlowCollector

internal class WeightsCollector(
    private val downstream: FlowCollector<List<YarnWeight>>
) : FlowCollector<List<Yarn>> {
    override suspend fun emit(value: List<Yarn>) {
        // An empty yarn list emits an empty list, and weights that no yarn uses are left out.
        downstream.emit(
            value
                .map { yarn ->
                    yarn.weight
                }
                .distinct()
                .sortedBy { it.ordinal }
        )
    }
}
