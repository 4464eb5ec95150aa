/*
 * Stores user-defined stitches as a single JSON array file under the patterns directory. Every
 * lookup re-reads and parses the whole file, and every change rewrites it in full. create trims
 * the text fields, drops blank tutorial URLs, assigns a "custom-" prefixed random id and saves
 * through upsert. toJson always writes the fields in one fixed order, and the parse regex expects
 * exactly that order, so the two must be changed together.
 */
package com.lorlenor.shared.domain.model

import com.lorlenor.shared.platform.AppFileStore
import com.lorlenor.shared.platform.randomUuid

class CustomStitchStore(
    private val fileStore: AppFileStore,
) {
    /**
     * The path is recomputed on each access, so it follows whatever patternsDir() returns at that
     * moment.
     */
    private val filePath: String get() = "${fileStore.patternsDir()}/custom_stitches.json"

    fun list(): List<CustomStitch> = parse(fileStore.readTextFile(filePath))

    fun findById(id: String): CustomStitch? = list().firstOrNull { it.id == id }

    fun findByNameOrAlias(name: String): CustomStitch? {
        val q = name.trim()
        // Blank or whitespace-only input returns null without reading the file; otherwise the
        // first stitch in file order whose full name or abbreviation matches, ignoring case, wins.
        if (q.isBlank()) return null
        return list().firstOrNull {
            it.nameZh.equals(q, ignoreCase = true) || it.abbr.equals(q, ignoreCase = true)
        }
    }

    fun upsert(stitch: CustomStitch) {
        val current = list()
        // Filtering then appending replaces any entry with the same id, keeps ids unique, and
        // moves an updated stitch to the end of the list.
        val next = (current.filterNot { it.id == stitch.id } + stitch)
        fileStore.writeTextFile(filePath, toJson(next))
    }

    fun create(
        nameZh: String,
        abbr: String = "",
        summary: String = "",
        imagePaths: List<String> = emptyList(),
        tutorialUrls: List<String> = emptyList(),
    ): CustomStitch {
        val stitch = CustomStitch(
            id = "custom-${randomUuid()}",
            nameZh = nameZh.trim(),
            abbr = abbr.trim(),
            summary = summary.trim(),
            imagePaths = imagePaths,
            tutorialUrls = tutorialUrls.filter { it.isNotBlank() },
        )
        upsert(stitch)
        return stitch
    }

    /**
     * Only backslashes and double quotes are escaped; other characters, including newlines, are
     * written as they are.
     */
    private fun escape(s: String): String =
        s.replace("\\", "\\\\").replace("\"", "\\\"")

    private fun unescape(s: String): String =
        s.replace("\\\"", "\"").replace("\\\\", "\\")

    // Regex-based reader for the flat JSON layout produced by toJson.
    private fun parse(json: String?): List<CustomStitch> {
        if (json.isNullOrBlank()) return emptyList()
        val pattern = Regex(
            """\{"id"\s*:\s*"((?:\\.|[^"\\])*)"\s*,\s*"nameZh"\s*:\s*"((?:\\.|[^"\\])*)"""" +
                """(?:\s*,\s*"abbr"\s*:\s*"((?:\\.|[^"\\])*)")?""" +
                """(?:\s*,\s*"summary"\s*:\s*"((?:\\.|[^"\\])*)")?""" +
                """(?:\s*,\s*"imagePaths"\s*:\s*(\[\s*(?:"(?:\\.|[^"\\])*"\s*,?\s*)*]))?""" +
                """(?:\s*,\s*"tutorialUrls"\s*:\s*(\[\s*(?:"(?:\\.|[^"\\])*"\s*,?\s*)*]))?""" +
                """\}"""
        )
        // Objects that do not match the pattern are skipped silently. A missing optional field
        // leaves its group empty, which gives an empty abbr or summary and an empty list, matching
        // the CustomStitch defaults.
        return pattern.findAll(json).map { m ->
            CustomStitch(
                id = unescape(m.groupValues[1]),
                nameZh = unescape(m.groupValues[2]),
                abbr = unescape(m.groupValues[3]),
                summary = unescape(m.groupValues[4]),
                imagePaths = parseStringArray(m.groupValues[5]),
                tutorialUrls = parseStringArray(m.groupValues[6]),
            )
        }.toList()
    }

    private fun parseStringArray(raw: String): List<String> {
        // An absent array group arrives as an empty string; "[]" contains no quoted items, so it
        // also yields an empty list.
        if (raw.isBlank()) return emptyList()
        return Regex("\"((?:\\\\.|[^\"\\\\])*)\"").findAll(raw).map { unescape(it.groupValues[1]) }.toList()
    }

    private fun toJson(items: List<CustomStitch>): String {
        return "[" + items.joinToString(",") { item ->
            val images = item.imagePaths.joinToString(",") { "\"${escape(it)}\"" }
            val urls = item.tutorialUrls.joinToString(",") { "\"${escape(it)}\"" }
            "{\"id\":\"${escape(item.id)}\",\"nameZh\":\"${escape(item.nameZh)}\"," +
                "\"abbr\":\"${escape(item.abbr)}\",\"summary\":\"${escape(item.summary)}\"," +
                "\"imagePaths\":[$images],\"tutorialUrls\":[$urls]}"
        } + "]"
    }
}
