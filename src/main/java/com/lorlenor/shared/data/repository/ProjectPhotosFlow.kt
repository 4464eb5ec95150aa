/*
 * Wraps an upstream flow of image-path rows, and on each `collect` collects that upstream through
 * a new `ProjectPhotosCollector`, which turns every emitted row list into a map from project id to
 * capped photo paths.
 */
package com.lorlenor.shared.data.repository

import com.lorlenor.shared.data.db.SelectAllImagePaths

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * For each upstream list, emits project id to at most limitPerProject photo paths.
 */
class ProjectPhotosFlow(
    private val upstream: Flow<List<SelectAllImagePaths>>,
    private val limitPerProject: Int,
) : Flow<LinkedHashMap<String, List<String>>> {
    /**
     * Every call builds its own collector, so separate collectors share no state.
     */
    override suspend fun collect(collector: FlowCollector<LinkedHashMap<String, List<String>>>) {
        upstream.collect(
            ProjectPhotosCollector(
                downstream = collector,
                limitPerProject = limitPerProject,
            ),
        )
    }
}
