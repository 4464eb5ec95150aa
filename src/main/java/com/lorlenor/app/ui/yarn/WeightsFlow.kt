/*
 * Presents a yarn-list flow as a flow of the weights in use, where each collect runs upstream once
 * through a new WeightsCollector.
 */
package com.lorlenor.app.ui.yarn

import com.lorlenor.shared.domain.model.Yarn
import com.lorlenor.shared.domain.model.YarnWeight
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class WeightsFlow(
    private val upstream: Flow<List<Yarn>>
) : Flow<List<YarnWeight>> {
    override suspend fun collect(collector: FlowCollector<List<YarnWeight>>) {
        upstream.collect(
            WeightsCollector(collector)
        )
    }
}
