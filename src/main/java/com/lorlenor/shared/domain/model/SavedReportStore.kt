/*
 * Keeps saved period reports as a hand-built JSON array, one file per report kind under the
 * patterns directory, holding at most the 40 newest. Both save and delete read the whole list
 * through list, change it in memory and rewrite the file. toJson writes each report and parse
 * reads it back by regex, so their field order must stay the same. The page list is itself JSON,
 * stored escaped inside the pagesJson string.
 */
package com.lorlenor.shared.domain.model

import com.lorlenor.shared.platform.AppFileStore
import com.lorlenor.shared.platform.currentTimeMillis
import com.lorlenor.shared.platform.randomUuid

/**
 * Lightweight local store for manually saved period reports.
 * Each report kind has its own JSON file so Knit and YarnInbound views can persist independently.
 */
class SavedReportStore(private val fileStore: AppFileStore) {

    /**
     * The when covers every kind with no else branch, so a new ReportKind will not compile until
     * it is given a file name here.
     */
    private fun path(kind: ReportKind): String =
        "${fileStore.patternsDir()}/${
            when (kind) {
                ReportKind.Knit -> "knit_reports.json"
                ReportKind.YarnInbound -> "yarn_inbound_reports.json"
            }
        }"

    /**
     * A missing file gives null or blank text, and parse turns that into an empty list; results
     * come newest first.
     */
    fun list(kind: ReportKind): List<SavedPeriodReport> =
        parse(fileStore.readTextFile(path(kind))).sortedByDescending { it.generatedAtMs }

    fun find(kind: ReportKind, id: String): SavedPeriodReport? =
        list(kind).find { it.id == id }

    fun save(
        kind: ReportKind,
        periodLabel: String,
        shareText: String,
        pages: List<ReportPage>,
    ): SavedPeriodReport {
        val report = SavedPeriodReport(
            id = "report-${randomUuid()}",
            kind = kind,
            periodLabel = periodLabel,
            generatedAtMs = currentTimeMillis(),
            shareText = shareText,
            pagesJson = pagesToJson(pages),
        )
        // Merges, re-sorts newest first and keeps 40, so with 40 stored reports the new one pushes
        // out the oldest.
        val items = (list(kind).filter { it.id != report.id } + report)
            .sortedByDescending { it.generatedAtMs }
            .take(40)
        fileStore.writeTextFile(path(kind), toJson(items))
        return report
    }

    fun delete(kind: ReportKind, id: String) {
        // Deleting an unknown id rewrites the file unchanged.
        fileStore.writeTextFile(path(kind), toJson(list(kind).filter { it.id != id }))
    }

    /**
     * Decodes the nested page JSON that save encoded, with a second round of unescaping after
     * parse's first.
     */
    fun pagesOf(report: SavedPeriodReport): List<ReportPage> = parsePages(report.pagesJson)

    /**
     * Carriage returns are dropped, not escaped, so CRLF text comes back as LF only.
     */
    private fun escape(text: String): String = text
        .replace("\\", "\\\\")
        .replace("\"", "\\\"")
        .replace("\n", "\\n")
        .replace("\r", "")

    // Single pass so an escaped backslash followed by "n" is not read as a newline.
    private fun unescape(text: String): String = Regex("\\\\(.)").replace(text) { m ->
        when (m.groupValues[1]) {
            "n" -> "\n"
            "\"" -> "\""
            "\\" -> "\\"
            else -> m.value
        }
    }

    private fun pagesToJson(pages: List<ReportPage>): String {
        val items = pages.joinToString(",") { page ->
            "{\"title\":\"${escape(page.title)}\",\"body\":\"${escape(page.body)}\",\"footnote\":\"${escape(page.footnote)}\"}"
        }
        return "[$items]"
    }

    private fun parsePages(json: String): List<ReportPage> {
        if (json.isBlank()) return emptyList()
        // Keys must appear in this exact order. Each value group takes a backslash pair or any
        // character other than a quote or backslash, so an escaped quote does not end the value;
        // objects that fail to match are skipped.
        val pattern = Regex(
            "\\{\"title\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"\\s*,\\s*" +
                "\"body\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"\\s*,\\s*" +
                "\"footnote\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"\\}",
        )
        return pattern.findAll(json).map { m ->
            ReportPage(
                title = unescape(m.groupValues[1]),
                body = unescape(m.groupValues[2]),
                footnote = unescape(m.groupValues[3]),
            )
        }.toList()
    }

    private fun toJson(items: List<SavedPeriodReport>): String {
        // pagesJson is escaped a second time: a title a"b becomes a\"b in pagesJson and a\\\"b in
        // the file.
        val entries = items.joinToString(",") { item ->
            "{" +
                "\"id\":\"${escape(item.id)}\"," +
                "\"kind\":\"${item.kind.name}\"," +
                "\"periodLabel\":\"${escape(item.periodLabel)}\"," +
                "\"generatedAtMs\":${item.generatedAtMs}," +
                "\"shareText\":\"${escape(item.shareText)}\"," +
                "\"pagesJson\":\"${escape(item.pagesJson)}\"" +
                "}"
        }
        return "[$entries]"
    }

    private fun parse(json: String?): List<SavedPeriodReport> {
        if (json.isNullOrBlank()) return emptyList()

        // Kind only matches Knit or YarnInbound, so valueOf below cannot throw, and entries with
        // other kinds are skipped.
        val pattern = Regex(
            "\\{\"id\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"\\s*,\\s*" +
                "\"kind\"\\s*:\\s*\"(Knit|YarnInbound)\"\\s*,\\s*" +
                "\"periodLabel\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"\\s*,\\s*" +
                "\"generatedAtMs\"\\s*:\\s*(\\d+)\\s*,\\s*" +
                "\"shareText\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"\\s*,\\s*" +
                "\"pagesJson\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"\\}",
        )
        return pattern.findAll(json).map { m ->
            SavedPeriodReport(
                id = unescape(m.groupValues[1]),
                kind = ReportKind.valueOf(m.groupValues[2]),
                periodLabel = unescape(m.groupValues[3]),
                generatedAtMs = m.groupValues[4].toLongOrNull() ?: 0L,
                shareText = unescape(m.groupValues[5]),
                pagesJson = unescape(m.groupValues[6]),
            )
        }.toList()
    }
}
