/*
 * Exposes an upstream flow of database project rows as a flow of domain projects by handing each
 * emission to a ProjectsByStatusCollector.
 */
package com.lorlenor.shared.data.repository

import com.lorlenor.shared.domain.model.Project
import com.lorlenor.shared.domain.model.ProjectStatus

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ProjectsByStatusFlow(
    private val upstream: Flow<List<com.lorlenor.shared.data.db.Project>>,
    private val repository: ProjectRepositoryImpl,
    private val status: ProjectStatus?,
) : Flow<List<Project>> {
    /**
     * Each collect call builds a new collector and collects upstream again, so every subscriber
     * runs its own yarn-link queries.
     */
    override suspend fun collect(collector: FlowCollector<List<Project>>) {
        upstream.collect(
            ProjectsByStatusCollector(
                downstream = collector,
                repository = repository,
                status = status,
            ),
        )
    }
}
