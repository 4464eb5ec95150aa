/*
 * Keeps per-project page bookmarks in a single JSON file under the patterns directory and rewrites
 * the whole file on every change. Each read goes through listAll, which parses the file with
 * regexes. Each change takes that list, edits it, and serializes it back with toJson, so nothing
 * is cached between calls. Parsing expects exactly the field order toJson writes. If no entry with
 * a page field matches, parsing falls back to an older layout without pages.
 */
package com.lorlenor.shared.domain.model

import com.lorlenor.shared.platform.AppFileStore
import com.lorlenor.shared.platform.currentTimeMillis
import com.lorlenor.shared.platform.randomUuid

class ProjectBookmarkStore(private val fileStore: AppFileStore) {
    private val filePath: String get() = "${fileStore.patternsDir()}/project_bookmarks.json"

    /**
     * A missing or blank file yields an empty list. Results are newest first by createdAtMs.
     */
    fun listAll(): List<ProjectBookmark> =
        parse(fileStore.readTextFile(filePath)).sortedByDescending { it.createdAtMs }

    /**
     * Re-sorts by page ascending, dropping the newest-first order.
     */
    fun listByProject(projectId: String): List<ProjectBookmark> =
        listAll().filter { it.projectId == projectId }.sortedBy { it.page }

    fun find(projectId: String, page: Int): ProjectBookmark? =
        listAll().firstOrNull { it.projectId == projectId && it.page == page }

    fun isBookmarked(projectId: String, page: Int): Boolean =
        find(projectId, page) != null

    fun add(projectId: String, page: Int, name: String): ProjectBookmark {
        // Negative pages are stored as 0. A blank name becomes a page label, so page 4 gets "第 5
        // 页".
        val item = ProjectBookmark(
            id = "pjbm-${randomUuid()}",
            projectId = projectId,
            page = page.coerceAtLeast(0),
            name = name.trim().ifBlank { "第 ${page + 1} 页" },
            createdAtMs = currentTimeMillis(),
        )
        // Drops any bookmark on the same project and clamped page first, so each page holds at
        // most one bookmark.
        val next = listAll().filterNot { it.projectId == projectId && it.page == item.page } + item
        fileStore.writeTextFile(filePath, toJson(next))
        return item
    }

    fun rename(id: String, name: String) {
        val trimmed = name.trim()
        // Blank names are ignored without writing the file.
        if (trimmed.isBlank()) return
        // An unknown id rewrites the file unchanged.
        val next = listAll().map { if (it.id == id) it.copy(name = trimmed) else it }
        fileStore.writeTextFile(filePath, toJson(next))
    }

    fun delete(id: String) {
        val next = listAll().filterNot { it.id == id }
        fileStore.writeTextFile(filePath, toJson(next))
    }

    fun deleteByProject(projectId: String) {
        val next = listAll().filterNot { it.projectId == projectId }
        fileStore.writeTextFile(filePath, toJson(next))
    }

    /**
     * Only backslash and quote are escaped. Backslashes go first so that the backslash added
     * before a quote is not doubled.
     */
    private fun escape(s: String): String = s.replace("\\", "\\\\").replace("\"", "\\\"")
    private fun unescape(s: String): String = s.replace("\\\"", "\"").replace("\\\\", "\\")

    private fun toJson(items: List<ProjectBookmark>): String =
        buildString {
            append('[')
            append(
                items.joinToString(",") {
                    "{\"id\":\"${escape(it.id)}\",\"projectId\":\"${escape(it.projectId)}\",\"page\":${it.page},\"name\":\"${escape(it.name)}\",\"createdAtMs\":${it.createdAtMs}}"
                },
            )
            append(']')
        }

    private fun parse(json: String?): List<ProjectBookmark> {
        if (json.isNullOrBlank()) return emptyList()
        // Groups are id, projectId, page, name and createdAtMs, in that order. The page pattern
        // takes digits only.
        val regexWithPage = """\{"id"\s*:\s*"((?:\\.|[^"\\])*)"\s*,\s*"projectId"\s*:\s*"((?:\\.|[^"\\])*)"\s*,\s*"page"\s*:\s*(\d+)\s*,\s*"name"\s*:\s*"((?:\\.|[^"\\])*)"\s*,\s*"createdAtMs"\s*:\s*(\d+)}""".toRegex()
        val parsedWithPage = regexWithPage.findAll(json).map { match ->
            ProjectBookmark(
                id = unescape(match.groupValues[1]),
                projectId = unescape(match.groupValues[2]),
                page = match.groupValues[3].toIntOrNull() ?: 0,
                name = unescape(match.groupValues[4]),
                createdAtMs = match.groupValues[5].toLongOrNull() ?: 0L,
            )
        }.toList()

        // Once any new-format entry matches, legacy entries in the same file are not read.
        if (parsedWithPage.isNotEmpty()) return parsedWithPage

        // 兼容旧字段：仅按项目记录，不携带页码（默认 0）
        val regexLegacy = """\{"id"\s*:\s*"((?:\\.|[^"\\])*)"\s*,\s*"projectId"\s*:\s*"((?:\\.|[^"\\])*)"\s*,\s*"name"\s*:\s*"((?:\\.|[^"\\])*)"\s*,\s*"createdAtMs"\s*:\s*(\d+)}""".toRegex()
        return regexLegacy.findAll(json).map { match ->
            ProjectBookmark(
                id = unescape(match.groupValues[1]),
                projectId = unescape(match.groupValues[2]),
                page = 0,
                name = unescape(match.groupValues[3]),
                createdAtMs = match.groupValues[4].toLongOrNull() ?: 0L,
            )
        }.toList()
    }
}
