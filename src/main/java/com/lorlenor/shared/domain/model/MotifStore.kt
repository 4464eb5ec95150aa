/*
 * Stores motifs as a hand-built JSON array in motifs.json under the patterns directory, and keeps
 * each colorwork motif's extra data in its own file, read and written with kotlinx.serialization.
 * Every change reads the whole list through list(), edits it in memory and rewrites the file
 * through toJson. parse reads the file back with one regex that expects toJson's exact key order.
 * The import paths first copy images into app storage, falling back to the given path if copying
 * fails, and then go through create and upsert. Colorwork data is keyed by the new motif's id, so
 * it is written only after create returns.
 */
package com.lorlenor.shared.domain.model

import com.lorlenor.shared.platform.AppFileStore
import com.lorlenor.shared.platform.currentTimeMillis
import com.lorlenor.shared.platform.randomUuid
import java.util.Locale
import kotlinx.serialization.json.Json

class MotifStore(private val fileStore: AppFileStore) {
    private val filePath: String get() = "${fileStore.patternsDir()}/motifs.json"

    /**
     * ignoreUnknownKeys lets older or extra fields in a colorwork file still decode.
     * encodeDefaults writes every field, even those left at their default values.
     */
    private val colorworkJson = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    private fun colorworkDataPath(motifId: String): String =
        "${fileStore.patternsDir()}/motifs/cw_$motifId.json"

    /**
     * A missing or blank file yields an empty list. The result is sorted newest first by
     * createdAtMs, so the order of records in the file does not matter.
     */
    fun list(): List<Motif> =
        parse(fileStore.readTextFile(filePath)).sortedByDescending { it.createdAtMs }

    fun findById(id: String): Motif? = list().find { it.id == id }

    fun loadColorworkData(motifId: String): MotifColorworkData? {
        // A missing or undecodable file both give null, so callers cannot tell the two apart.
        val raw = fileStore.readTextFile(colorworkDataPath(motifId)) ?: return null
        return runCatching {
            colorworkJson.decodeFromString(MotifColorworkData.serializer(), raw)
        }.getOrNull()
    }

    fun upsert(motif: Motif) {
        // Removing by id before appending makes this an insert or a replace, and keeps ids unique
        // in the file.
        val next = list().filterNot { it.id == motif.id } + motif
        fileStore.writeTextFile(filePath, toJson(next))
    }

    fun delete(id: String) {
        fileStore.writeTextFile(filePath, toJson(list().filterNot { it.id == id }))
        // The main list is rewritten first. A failure to delete the side file is ignored.
        runCatching { fileStore.deleteIfExists(colorworkDataPath(id)) }
    }

    fun create(
        title: String,
        kind: MotifKind,
        textInstructions: String = "",
        chartImagePaths: List<String> = emptyList(),
        photoPaths: List<String> = emptyList(),
        sourceText: String = "",
    ): Motif {
        val motif = Motif(
            id = "motif-${randomUuid()}",
            title = title.trim().ifBlank { defaultTitle(kind) },
            kind = kind,
            textInstructions = textInstructions.trim(),
            chartImagePaths = chartImagePaths.filter { it.isNotBlank() },
            photoPaths = photoPaths.filter { it.isNotBlank() },
            sourceText = sourceText.trim(),
            createdAtMs = currentTimeMillis(),
        )
        upsert(motif)
        return motif
    }

    fun addFromChartExport(
        title: String,
        kind: MotifKind,
        chartAppPath: String,
        textInstructions: String = "",
        sourceText: String = "",
    ): Motif {
        val imported = runCatching {
            fileStore.importFile(chartAppPath, "motifs", "motif_${currentTimeMillis()}.png").absolutePath
        }.getOrDefault(chartAppPath)
        return create(
            title = title,
            kind = kind,
            textInstructions = textInstructions,
            chartImagePaths = listOf(imported),
            sourceText = sourceText,
        )
    }

    fun addFromColorwork(
        title: String,
        chartAppPath: String,
        data: MotifColorworkData,
        textInstructions: String = "",
    ): Motif {
        val stamp = currentTimeMillis()
        // Copy each slot's swatch image into app storage; keep the original slot if copying fails.
        val slots = data.slots.mapIndexed { index, slot ->
            val copied = slot.imagePath?.takeIf { it.isNotBlank() }?.let { path ->
                runCatching {
                    // The extension is lowercased and checked against the allowed set. For example
                    // "a/b.PNG" gives "png", "x.heic" gives "jpg", and a path with no dot gives
                    // "jpg". The stamp and index keep swatch names distinct within one call.
                    val ext = path.substringAfterLast('.', "jpg").lowercase(Locale.ROOT)
                        .takeIf { it in setOf("jpg", "jpeg", "png", "webp", "gif") } ?: "jpg"
                    fileStore.importFile(path, "motifs", "motif_swatch_${stamp}_$index.$ext").absolutePath
                }.getOrNull()
            }
            if (copied != null) slot.copy(imagePath = copied) else slot
        }
        // textInstructions is passed as both the instructions and the sourceText.
        val motif = addFromChartExport(title, MotifKind.Colorwork, chartAppPath, textInstructions, textInstructions)
        val payload = data.copy(slots = slots)
        fileStore.writeTextFile(
            colorworkDataPath(motif.id),
            colorworkJson.encodeToString(MotifColorworkData.serializer(), payload),
        )
        return motif
    }

    private fun defaultTitle(kind: MotifKind): String = when (kind) {
        MotifKind.KnitChart -> "编织图表"
        MotifKind.Colorwork -> "提花图表"
        MotifKind.Manual -> "花样"
    }

    private fun escape(s: String): String = s.replace("\\", "\\\\").replace("\"", "\\\"")
    private fun unescape(s: String): String = s.replace("\\\"", "\"").replace("\\\\", "\\")

    private fun parseStringArray(raw: String): List<String> {
        if (raw.isBlank()) return emptyList()
        // Each quoted string in the array text becomes one item after unescaping. For example,
        // ["a","b\"c"] yields a and b"c.
        return Regex("\"((?:\\\\.|[^\"\\\\])*)\"").findAll(raw)
            .map { unescape(it.groupValues[1]) }
            .toList()
    }

    private fun parse(json: String?): List<Motif> {
        if (json.isNullOrBlank()) return emptyList()
        // Matches only records whose keys appear in the same order and spacing that toJson writes.
        // Any record that differs is skipped without an error.
        val pattern = Regex(
            "\\{\"id\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"\\s*,\\s*\"title\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"" +
                "\\s*,\\s*\"kind\"\\s*:\\s*\"(KnitChart|Colorwork|Manual)\"" +
                "\\s*,\\s*\"textInstructions\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"" +
                "\\s*,\\s*\"chartImagePaths\"\\s*:\\s*(\\[\\s*(?:\"(?:\\\\.|[^\"\\\\])*\"\\s*,?\\s*)*])" +
                "\\s*,\\s*\"photoPaths\"\\s*:\\s*(\\[\\s*(?:\"(?:\\\\.|[^\"\\\\])*\"\\s*,?\\s*)*])" +
                "\\s*,\\s*\"sourceText\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"" +
                "\\s*,\\s*\"createdAtMs\"\\s*:\\s*(\\d+)\\}",
        )
        return pattern.findAll(json).map { m ->
            Motif(
                id = unescape(m.groupValues[1]),
                title = unescape(m.groupValues[2]),
                kind = MotifKind.valueOf(m.groupValues[3]),
                textInstructions = unescape(m.groupValues[4]),
                chartImagePaths = parseStringArray(m.groupValues[5]),
                photoPaths = parseStringArray(m.groupValues[6]),
                sourceText = unescape(m.groupValues[7]),
                createdAtMs = m.groupValues[8].toLongOrNull() ?: 0L,
            )
        }.toList()
    }

    /**
     * Only backslashes and quotes are escaped, which is what the capture groups in parse expect.
     */
    private fun toJson(items: List<Motif>): String =
        items.joinToString(",", prefix = "[", postfix = "]") { m ->
            val charts = m.chartImagePaths.joinToString(",") { "\"${escape(it)}\"" }
            val photos = m.photoPaths.joinToString(",") { "\"${escape(it)}\"" }
            "{\"id\":\"${escape(m.id)}\"," +
                "\"title\":\"${escape(m.title)}\"," +
                "\"kind\":\"${m.kind.name}\"," +
                "\"textInstructions\":\"${escape(m.textInstructions)}\"," +
                "\"chartImagePaths\":[$charts]," +
                "\"photoPaths\":[$photos]," +
                "\"sourceText\":\"${escape(m.sourceText)}\"," +
                "\"createdAtMs\":${m.createdAtMs}}"
        }
}
