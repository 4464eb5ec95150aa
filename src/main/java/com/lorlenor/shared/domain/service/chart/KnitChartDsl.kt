/*
 * Turns loosely written knitting-chart text into a KnitChart with errors, warnings and a canonical
 * text form, and formats charts back to text. parseLoose gathers hints with extractHints, rewrites
 * the text into a header-plus-rows form with normalizeLooseLines, then calls parse. parse reads
 * each line once and classifies it as a comment, note, metadata, row or cast-on line. Each row's
 * stitch sequence goes through parseSequence, sized by the previous row's output. When all lines
 * are read, validateRows checks stitch counts between rows and format renders the result. Sequence
 * parsing runs from parseWithRepeats through parseCommaChunks and parseChunk to matchStitch, and
 * the order in which matchStitch tries its rules decides which stitch a token becomes.
 */
package com.lorlenor.shared.domain.service.chart

import com.lorlenor.shared.domain.model.ChartCell
import com.lorlenor.shared.domain.model.ChartParseResult
import com.lorlenor.shared.domain.model.ChartRow
import com.lorlenor.shared.domain.model.ChartStitch
import com.lorlenor.shared.domain.model.KnitChart
import com.lorlenor.shared.domain.model.primary

/**
 * A small, forgiving line-based DSL for describing knit charts.
 */
object KnitChartDsl {

    /**
     * These keys and labels serve two roles: parse and metaValue read them as metadata prefixes,
     * and format and normalizeLooseLines write them out as lines, so changing one changes both
     * what is accepted and what is emitted.
     */
    private const val DIR_FLAT = ""
    private const val DIR_ROUND = ""
    private const val KEY_CAST_ON = ""
    private const val KEY_DIR = ""
    private const val KEY_STITCHES = ""
    private const val KEY_TITLE = ""

    /**
     * These are public sample inputs; nothing in this object reads them.
     */
    val SAMPLE: String = ""
    val SAMPLE_RIB: String = ""
    val SAMPLE_SEED: String = ""

    /**
     * normalizeLooseLines puts the direction line and cast-on line ahead of every row, so parse
     * already knows the hints found anywhere in the text when it reaches the first row.
     */
    fun parseLoose(text: String): ChartParseResult {
        val hints = extractHints(text)
        val withDefaults = normalizeLooseLines(text, hints)
        return parse(withDefaults)
    }

    /**
     * inRound can only flip to true. castOn takes the number from the last matching line, so two
     * matching lines leave the later number; it keeps the earlier value when group 1 is not a
     * valid Int.
     */
    fun extractHints(text: String): ChartTextHints {
        var castOn: Int? = null
        var inRound = false
        val notes = mutableListOf<String>()
        text.replace("\r\n", "\n").split('\n').forEach { raw ->
            val line = raw.trim()
            if (line.isEmpty()) return@forEach
            if (line.contains("") || line.contains("rnd", ignoreCase = true) || line.contains("round", ignoreCase = true)) {
                inRound = true
            }
            // Patterns are tried in list order and the first one that matches wins, not the most
            // specific one.
            CAST_ON_PATTERNS.firstNotNullOfOrNull { it.find(line) }?.let { m ->
                castOn = m.groupValues[1].toIntOrNull() ?: castOn
            }
            val lm = LENGTH_REPEAT.find(line)
            if (lm != null) notes += line
        }
        return ChartTextHints(castOn, inRound, notes)
    }

    /**
     * The checks inside the loop run in a fixed order: comments, notes, title, direction, cast-on
     * metadata, row header, bare cast-on phrase, and finally an error. Moving one check ahead of
     * another changes how overlapping lines are classified.
     */
    fun parse(text: String): ChartParseResult {
        val errors = mutableListOf<String>()
        val warnings = mutableListOf<String>()
        var title = ""
        var inTheRound = false
        var declaredCastOn: Int? = null
        val descriptionLines = mutableListOf<String>()
        val rows = mutableListOf<ChartRow>()

        // lineNo comes from the raw split, so blank and comment lines are counted and error
        // numbers match the text that was passed in.
        text.replace("\r\n", "\n").split('\n').forEachIndexed { index, rawLine ->
            val lineNo = index + 1
            val line = rawLine.trim()
            if (line.isEmpty()) return@forEachIndexed
            if (line.startsWith("#") || line.startsWith("//")) return@forEachIndexed

            // A note-like line that also has a row header falls through to row parsing, so it
            // stays a row rather than becoming a note.
            if (LENGTH_REPEAT.containsMatchIn(line) && ROW_HEADER.find(line) == null) {
                descriptionLines += line
                return@forEachIndexed
            }

            metaValue(line, KEY_TITLE, "title")?.let {
                title = it
                return@forEachIndexed
            }
            // Unlike row headers, which can only switch round mode on, a direction line can also
            // set it back to false. The last direction line seen wins.
            metaValue(line, KEY_DIR, "direction")?.let {
                inTheRound = it.contains("") || it.contains("round", ignoreCase = true)
                return@forEachIndexed
            }
            // Every digit in the value is kept and joined, so a value of "12 (24)" becomes 1224.
            // If there are no digits, or the number overflows Int, the previous value is kept.
            metaValue(line, KEY_CAST_ON, KEY_STITCHES, "castOn", "stitches")?.let {
                declaredCastOn = it.filter { ch -> ch.isDigit() }.toIntOrNull() ?: declaredCastOn
                return@forEachIndexed
            }

            // Group 1 is the row label, group 2 the optional side hint, and group 3 the stitch
            // sequence.
            val rowMatch = ROW_HEADER.find(line)
            if (rowMatch != null) {
                val label = rowMatch.groupValues[1]
                val sideHint = rowMatch.groupValues[2].trim()
                val sequence = rowMatch.groupValues[3].trim()
                if (line.contains("") || line.startsWith("Rnd", true) || line.startsWith("Round", true)) {
                    inTheRound = true
                }
                // Rounds are always right side; otherwise the side hint decides, then the row parity.
                val rsFlag = when {
                    inTheRound -> true
                    sideHint.isNotEmpty() -> isRightSideHint(sideHint)
                    // A numeric label decides the side by parity: "3" is right side and "4" is
                    // wrong side. Other labels use the count of rows kept so far, so the first
                    // stored row is right side. Rows dropped for having no cells do not shift this
                    // parity.
                    label.toIntOrNull() != null -> label.toInt() % 2 == 1
                    else -> rows.size % 2 == 0
                }
                // The previous row's produce takes priority over the declared cast-on, so the
                // cast-on only sizes the first kept row.
                val prevProduce = rows.lastOrNull()?.produce
                val (cells, cellWarnings) = parseSequence(
                    sequence = sequence,
                    prevProduce = prevProduce,
                    targetWidth = prevProduce ?: declaredCastOn,
                )
                warnings += cellWarnings.map { "$label: $it" }
                // Empty rows are dropped with an error, so validateRows later compares the next
                // row with the last kept row.
                if (cells.isEmpty()) {
                    errors += "$label 没有解析出任何针法"
                } else {
                    rows += ChartRow(
                        label = label,
                        cells = cells,
                        isRightSide = rsFlag,
                    )
                }
                return@forEachIndexed
            }

            CAST_ON_PATTERNS.firstNotNullOfOrNull { it.find(line) }?.let { m ->
                declaredCastOn = m.groupValues[1].toIntOrNull() ?: declaredCastOn
                return@forEachIndexed
            }

            // An unrecognised line adds its 1-based number as an error but does not stop parsing,
            // so a chart can still be returned alongside errors.
            errors += "$lineNo"
        }

        // With no rows the chart is null and the input text is echoed back. An error is always
        // present in this case, so callers get a reason.
        if (rows.isEmpty()) {
            if (errors.isEmpty()) errors += ""
            return ChartParseResult(null, errors, warnings, text)
        }

        val validated = validateRows(rows)
        warnings += validated.flatMap { row ->
            row.issues.map { "${row.label}: $it" }
        }

        // The check compares the declared count with what the first row produces, not with what it
        // consumes.
        if (declaredCastOn != null) {
            val first = validated.first().produce
            if (first != declaredCastOn) {
                warnings += "$declaredCastOn 针，但第1行实际 $first"
            }
        }

        val chart = KnitChart(
            title = title,
            inTheRound = inTheRound,
            rows = validated,
            notes = descriptionLines.joinToString("\n"),
        )
        // Warnings are deduplicated. The last field is the canonical text from format, including
        // the declared cast-on.
        return ChartParseResult(chart, errors, warnings.distinct(), format(chart, declaredCastOn))
    }

    /** Parses a bare stitch sequence into cells. */
    fun parseSequence(
        sequence: String,
        prevProduce: Int? = null,
        targetWidth: Int? = null,
    ): Pair<List<ChartCell>, List<String>> {
        val warnings = mutableListOf<String>()
        val trimmed = sequence.trim()
        if (trimmed.isEmpty()) return emptyList<ChartCell>() to warnings

        // When called from parse, targetWidth is already prevProduce ?: declaredCastOn, so both
        // arguments give the same width.
        val width = targetWidth ?: prevProduce

        // The all-purl and all-knit shorthands need a positive width. Without one the text falls
        // through to the general parser instead.
        if (isAllPurl(trimmed) && width != null && width > 0) {
            return List(width) { ChartCell(ChartStitch.Purl) } to warnings
        }
        if (isAllKnit(trimmed) && width != null && width > 0) {
            return List(width) { ChartCell(ChartStitch.Knit) } to warnings
        }

        // A to-end repeat takes precedence over everything else. Only group 1 of the match is
        // expanded, so any stitches written outside that group are not parsed here.
        val toEndMatch = extractToEndInner(trimmed)
        if (toEndMatch != null) {
            return expandToEnd(
                inner = toEndMatch,
                targetWidth = width,
                warnings = warnings,
            )
        }

        // If a token matches no rule, parseChunk throws. The exception becomes a warning and the
        // row gets empty cells, which parse then reports as an error.
        val cells = try {
            parseWithRepeats(trimmed)
        } catch (e: Exception) {
            warnings += e.message ?: ""
            emptyList()
        }
        // Unknown cells are kept in the row, and the warning is added once per sequence.
        if (cells.any { it.stitch == ChartStitch.Unknown }) {
            warnings += "含无法识别的针法，已标为未知"
        }
        return cells to warnings
    }

    /**
     * Writes the title if present, then the direction line, a cast-on count line, one "label
     * (side): cells" line per row, and the notes joined with " / " on a single comment line.
     */
    fun format(chart: KnitChart, castOn: Int? = null): String {
        val sb = StringBuilder()
        if (chart.title.isNotBlank()) sb.appendLine(chart.title)
        sb.appendLine(if (chart.inTheRound) DIR_ROUND else DIR_FLAT)
        // The cast-on defaults to the first row's produce. A zero or negative count is left out.
        val declaredCast = castOn ?: chart.rows.firstOrNull()?.produce
        if (declaredCast != null && declaredCast > 0) {
            sb.appendLine("$declaredCast")
        }
        chart.rows.forEach { row ->
            val side = if (chart.inTheRound) "Rnd" else if (row.isRightSide) "" else ""
            sb.appendLine("${row.label} ($side): ${formatCells(row.cells)}")
        }
        if (chart.notes.isNotBlank()) {
            sb.appendLine("# ${chart.notes.replace("\n", " / ")}")
        }
        return sb.toString().trimEnd()
    }

    /**
     * Writes knit and purl as run-length tokens: cells Knit, Knit, Knit, Purl become a count token
     * for the three knits followed by a single purl token. parseChunk expands a cable into span
     * cells, so here a cable is written as one id and i skips span cells.
     */
    private fun formatCells(cells: List<ChartCell>): String {
        val out = mutableListOf<String>()
        var i = 0
        while (i < cells.size) {
            val stitch = cells[i].stitch
            if (stitch.isCable) {
                out += stitch.id
                i += stitch.span
                continue
            }
            var count = 1
            // A run stops at the first differing stitch or at any cable cell.
            while (i + count < cells.size && cells[i + count].stitch == stitch && !cells[i + count].stitch.isCable) {
                count++
            }
            val token = when {
                stitch == ChartStitch.Knit && count > 1 -> "$count"
                stitch == ChartStitch.Purl && count > 1 -> "$count"
                stitch == ChartStitch.Knit -> ""
                stitch == ChartStitch.Purl -> ""
                else -> stitch.id
            }
            out += token
            i += count
        }
        return out.joinToString(", ")
    }

    /** Expands a 「到底」 repeat unit to fill [targetWidth] stitches. */
    private fun expandToEnd(
        inner: String,
        targetWidth: Int?,
        warnings: MutableList<String>,
    ): Pair<List<ChartCell>, List<String>> {
        // Errors while parsing the unit become warnings and return empty cells.
        val unik = try {
            parseWithRepeats(inner)
        } catch (e: Exception) {
            warnings += e.message ?: ""
            return emptyList<ChartCell>() to warnings
        }
        if (unik.isEmpty()) return emptyList<ChartCell>() to warnings
        // For example, a unit producing 4 with a target of 18 gives times 4 and leftover 2, so the
        // row is four copies of the unit plus a warning about the remainder.
        val unitProduce = unik.primary().sumOf { it.stitch.produce }
        // The unit count is zero or less, the width is missing, or the target is too small for one
        // unit. In all three cases one copy of the unit, marked as a repeat, is returned.
        if (unitProduce <= 0) {
            warnings += "循环单元出针为 0，无法展开「到底」"
            return unik.map { it.copy(isRepeat = true) } to warnings
        }
        if (targetWidth == null || targetWidth <= 0) {
            warnings += "未写起针/本圈针数，「到底」仅展示 1 个循环单元（${unitProduce}针）；请在描述中补充「起针: N」"
            return unik.map { it.copy(isRepeat = true) } to warnings
        }
        val times = targetWidth / unitProduce
        val leftover = targetWidth % unitProduce
        if (times <= 0) {
            warnings += "$targetWidth 小于循环单元 $unitProduce"
            return unik.map { it.copy(isRepeat = true) } to warnings
        }
        if (leftover != 0) {
            warnings += "$targetWidth 不能被循环单元 $unitProduce$leftover"
        }
        val cells = buildList {
            repeat(times) { addAll(unik.map { it.copy(isRepeat = true) }) }
        }
        return cells to warnings
    }

    private fun extractToEndInner(sequence: String): String? {
        // The first pattern in list order that matches wins, and its group 1 is trimmed.
        val m = TO_END_PATTERNS.firstNotNullOfOrNull { it.find(sequence) } ?: return null
        return m.groupValues[1].trim()
    }

    /**
     * Blank lines are dropped and header lines are added, so line numbers in parse errors refer to
     * this rewritten text, not the caller's.
     */
    private fun normalizeLooseLines(text: String, hints: ChartTextHints): String {
        val sb = StringBuilder()
        sb.appendLine(if (hints.inTheRound) DIR_ROUND else DIR_FLAT)
        if (hints.castOn != null) sb.appendLine("${hints.castOn}")
        text.replace("\r\n", "\n").split('\n').forEach { raw ->
            val line = raw.trim()
            if (line.isEmpty()) return@forEach
            if (LENGTH_REPEAT.containsMatchIn(line) && ROW_HEADER.find(line) == null && LOOSE_ROW.find(line) == null) {
                sb.appendLine(line)
                return@forEach
            }
            // LOOSE_ROW is ROW_HEADER, so each row line is rebuilt from groups 1 and 3 only. The
            // side hint is dropped, and parse then decides the side from label parity or row
            // position.
            if (LOOSE_ROW.find(line) != null) {
                val m = LOOSE_ROW.find(line)!!
                val origSeq = m.groupValues[3].trim()
                sb.appendLine("${m.groupValues[1]}: $origSeq")
                return@forEach
            }
            sb.appendLine(line)
        }
        return sb.toString().trimEnd()
    }

    /**
     * Keys are tried in order and the first match wins. The key-plus-colon form ignores case,
     * while the bare-key form is case-sensitive and needs no colon.
     */
    private fun metaValue(line: String, vararg keys: String): String? {
        for (key in keys) {
            val en = "$key:"
            val cn = key
            when {
                line.startsWith(en, ignoreCase = true) -> return line.substring(en.length).trim()
                line.startsWith(cn) -> return line.substring(cn.length).trim()
            }
        }
        return null
    }

    /**
     * A hint counts as right side unless it contains one of the listed markers. Empty hints are
     * handled by the caller and never reach here.
     */
    private fun isRightSideHint(hint: String): Boolean {
        val h = hint.lowercase()
        return !h.contains("") && !h.contains("") && !h.contains("")
    }

    /**
     * matchStitch tries these rules before all others and in list order. Each match counts as one
     * stitch and consumes exactly the matched text.
     */
    private val SPECIALS: List<SpecialRule> = listOf(
        SpecialRule(Regex("", RegexOption.IGNORE_CASE), ChartStitch.K2tog),
        SpecialRule(Regex("", RegexOption.IGNORE_CASE), ChartStitch.K3tog),
        SpecialRule(Regex("", RegexOption.IGNORE_CASE), ChartStitch.Ssk),
        SpecialRule(Regex("", RegexOption.IGNORE_CASE), ChartStitch.C4F),
        SpecialRule(Regex("", RegexOption.IGNORE_CASE), ChartStitch.C4B),
        SpecialRule(Regex("", RegexOption.IGNORE_CASE), ChartStitch.Ktbl),
        SpecialRule(Regex("", RegexOption.IGNORE_CASE), ChartStitch.Ptbl),
        SpecialRule(Regex("", RegexOption.IGNORE_CASE), ChartStitch.M1),
        SpecialRule(Regex("", RegexOption.IGNORE_CASE), ChartStitch.YarnOver),
        SpecialRule(Regex("", RegexOption.IGNORE_CASE), ChartStitch.Sl1),
        SpecialRule(Regex("""^(nostitch|ns|无针)""", RegexOption.IGNORE_CASE), ChartStitch.NoStitch),
    )

    private data class SpecialRule(val regex: Regex, val stitch: ChartStitch)

    /**
     * For example "k3" gives Knit ×3 and "purl2" gives Purl ×2. A count of 0, or one too large for
     * Int, becomes 1.
     */
    private val LETTER_THEN_COUNT = Regex("""^(k|knit|p|purl)(\d+)""", RegexOption.IGNORE_CASE)
    private val NUMBERED = Regex("", RegexOption.IGNORE_CASE)
    private val BARE_KP = Regex("", RegexOption.IGNORE_CASE)
    private val UNKNOWN_TOKEN = Regex("")

    /**
     * Each pass expands the first star group before any parenthesised group, recursing on the text
     * before it, inside it and after it, so several or nested groups are all expanded. Inner cells
     * are marked isRepeat, and a repeat count of 0 behaves like 1.
     */
    private fun parseWithRepeats(input: String): List<ChartCell> {
        val star = Regex("")
        star.find(input)?.let { m ->
            val before = input.substring(0, m.range.first)
            val inner = m.groupValues[1]
            val times = m.groupValues[2].toInt().coerceAtLeast(1)
            val after = input.substring(m.range.last + 1)
            val innerCells = parseWithRepeats(inner).map { it.copy(isRepeat = true) }
            return parseWithRepeats(before) + List(times) { innerCells }.flatten() + parseWithRepeats(after)
        }
        val paren = Regex("")
        paren.find(input)?.let { m ->
            val before = input.substring(0, m.range.first)
            val inner = m.groupValues[1]
            val times = m.groupValues[2].toInt().coerceAtLeast(1)
            val after = input.substring(m.range.last + 1)
            val innerCells = parseWithRepeats(inner).map { it.copy(isRepeat = true) }
            return parseWithRepeats(before) + List(times) { innerCells }.flatten() + parseWithRepeats(after)
        }
        return parseCommaChunks(input)
    }

    private fun parseCommaChunks(input: String): List<ChartCell> {
        // Splits on ASCII commas, full-width commas and semicolons, and drops empty pieces.
        return input.split(',', '，', ';')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .flatMap { parseChunk(it) }
    }

    /**
     * Scans left to right, skipping spaces, tabs and 、. If no rule matches, it throws with the
     * first 12 characters that remain; callers catch this.
     */
    private fun parseChunk(chunk: String): List<ChartCell> {
        val cells = mutableListOf<ChartCell>()
        var i = 0
        val s = chunk.trim()
        while (i < s.length) {
            while (i < s.length && s[i].isSeparator()) i++
            if (i >= s.length) break
            val rest = s.substring(i)
            val match = matchStitch(rest) ?: throw IllegalArgumentException(rest.take(12))
            repeat(match.count) {
                // Each match adds count × span cells, with span raised to at least 1, so a span-4
                // cable becomes four identical cells.
                repeat(match.stitch.span.coerceAtLeast(1)) {
                    cells += ChartCell(match.stitch)
                }
            }
            i += match.consumed
        }
        return cells
    }

    /**
     * consumed is the number of characters matched, which parseChunk uses to move forward.
     */
    private data class StitchMatch(val stitch: ChartStitch, val count: Int, val consumed: Int)

    /**
     * Rules are tried in priority order: SPECIALS, letter then count, NUMBERED (count in group 1,
     * kind in group 2), a bare k or p, and finally UNKNOWN_TOKEN. It returns null only when even
     * that last rule fails.
     */
    private fun matchStitch(rest: String): StitchMatch? {
        for (rule in SPECIALS) {
            rule.regex.find(rest)?.let { m ->
                return StitchMatch(rule.stitch, 1, m.value.length)
            }
        }
        LETTER_THEN_COUNT.find(rest)?.let { m ->
            val stitch = if (isPurlKind(m.groupValues[1])) ChartStitch.Purl else ChartStitch.Knit
            val count = m.groupValues[2].toIntOrNull()?.coerceAtLeast(1) ?: 1
            return StitchMatch(stitch, count, m.value.length)
        }
        NUMBERED.find(rest)?.let { m ->
            val count = m.groupValues[1].toIntOrNull() ?: 1
            val stitch = if (isPurlKind(m.groupValues[2])) ChartStitch.Purl else ChartStitch.Knit
            return StitchMatch(stitch, count.coerceAtLeast(1), m.value.length)
        }
        BARE_KP.find(rest)?.let { m ->
            val stitch = if (isPurlKind(m.groupValues[1])) ChartStitch.Purl else ChartStitch.Knit
            return StitchMatch(stitch, 1, m.value.length)
        }
        val unk = UNKNOWN_TOKEN.find(rest)
        if (unk != null) {
            return StitchMatch(ChartStitch.Unknown, 1, unk.value.length)
        }
        return null
    }

    /**
     * From the second row on, each row's consume is compared with the previous row's produce; for
     * example, 20 produced and then 18 consumed adds an issue to the second row. Any earlier
     * issues on a row are replaced.
     */
    private fun validateRows(rows: List<ChartRow>): List<ChartRow> {
        return rows.mapIndexed { i, row ->
            val issues = mutableListOf<String>()
            if (i > 0) {
                val prevProduce = rows[i - 1].produce
                if (row.consume != prevProduce) {
                    issues += "${row.consume}，上一行出针 $prevProduce"
                }
            }
            row.copy(issues = issues)
        }
    }

    private fun Char.isSeparator(): Boolean = this == ' ' || this == '\t' || this == '、'

    /**
     * Compares the kind after lowercasing.
     */
    private fun isPurlKind(kind: String): Boolean {
        val s = kind.lowercase()
        return s == "" || s == "purl" || s == "" || s == ""
    }

    private fun isAllPurl(s: String): Boolean {
        // Only ASCII spaces are removed before the lookup.
        val t = s.lowercase().replace(" ", "")
        return t in setOf("", "", "", "", "", "", "", "")
    }

    private fun isAllKnit(s: String): Boolean {
        val t = s.lowercase().replace(" ", "")
        return t in setOf("", "", "", "", "", "", "", "")
    }

    private val ROW_HEADER = Regex(
        "",
        RegexOption.IGNORE_CASE,
    )
    /**
     * This is the same Regex object, so loose rows and strict rows match the same way.
     */
    private val LOOSE_ROW = ROW_HEADER

    private val LENGTH_REPEAT = Regex("")

    private val CAST_ON_PATTERNS = listOf(
        Regex(""),
        Regex("", RegexOption.IGNORE_CASE),
        Regex(""),
        Regex(""),
    )

    private val TO_END_PATTERNS: List<Regex> = listOf(
        Regex("", RegexOption.IGNORE_CASE),
        Regex("", RegexOption.IGNORE_CASE),
        Regex("", RegexOption.IGNORE_CASE),
    )
}
