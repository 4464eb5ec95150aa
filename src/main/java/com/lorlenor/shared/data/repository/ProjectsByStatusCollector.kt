/*
 * Turns each batch of database project rows into domain projects that carry their yarn links,
 * optionally filters them by status, and forwards the list. On each emission it queries all yarn
 * links again through the repository's queries, so the links match the database at that moment.
 */
package com.lorlenor.shared.data.repository

import com.lorlenor.shared.data.db.Project
import com.lorlenor.shared.data.mapper.toDomain
import com.lorlenor.shared.domain.model.ProjectStatus

import kotlinx.coroutines.flow.FlowCollector

class ProjectsByStatusCollector(
    private val downstream: FlowCollector<List<com.lorlenor.shared.domain.model.Project>>,
    private val repository: ProjectRepositoryImpl,
    private val status: ProjectStatus?,
) : FlowCollector<List<Project>> {

    override suspend fun emit(value: List<Project>) {
        // Yarn links are loaded once and grouped by project id.
        val relationRows = repository.queries.selectAllYarnLinks().executeAsList().groupBy { it.project_id }
        val mapped = value
            .map { row ->
                val yarnLinks = relationRows[row.id].orEmpty()
                row.toDomain(
                    yarnIds = yarnLinks.map { it.yarn_id },
                    yarnUsedGrams = yarnLinks
                        .mapNotNull { link -> link.used_grams?.let { link.yarn_id to it } }
                        .toMap(),
                )
            }
            // A null status keeps every project.
            .filter { status == null || it.status == status }
        // The list is still emitted when it is empty, for example when no project matches the
        // status.
        downstream.emit(mapped)
    }
}
