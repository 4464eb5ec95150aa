/*
 * Groups each batch of image-path rows into an insertion-ordered map from project id to a capped
 * list of photo paths, and emits one map downstream for each upstream batch.
 */
package com.lorlenor.shared.data.repository

import com.lorlenor.shared.data.db.SelectAllImagePaths
import com.lorlenor.shared.data.mapper.decodeJsonStringList

import kotlinx.coroutines.flow.FlowCollector

class ProjectPhotosCollector(
    private val downstream: FlowCollector<LinkedHashMap<String, List<String>>>,
    private val limitPerProject: Int,
) : FlowCollector<List<SelectAllImagePaths>> {

    override suspend fun emit(value: List<SelectAllImagePaths>) {
        val acc = LinkedHashMap<String, MutableList<String>>()
        // Keeps at most `cap` distinct, non-blank paths per project.
        val cap = limitPerProject.coerceAtLeast(1)
        for (row in value) {
            // Each project id gets an entry, even if all its paths are blank or repeated, so it
            // can map to an empty list. Rows that share an id merge into one list.
            val list = acc.getOrPut(row.project_id) { mutableListOf() }
            if (list.size >= cap) continue
            // With limitPerProject 2 and decoded paths ["a", "", "a", "b", "c"], the list becomes
            // ["a", "b"]. A limit of 0 or less still allows one path.
            for (path in row.image_paths.decodeJsonStringList()) {
                if (list.size >= cap) break
                if (path.isNotBlank() && path !in list) {
                    list.add(path)
                }
            }
        }
        // This is a cast, not a copy, so downstream receives the same mutable lists that were
        // built here.
        downstream.emit(acc as LinkedHashMap<String, List<String>>)
    }
}
