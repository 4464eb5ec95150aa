/*
 * Extracts yarn, gauge, size and structure information from OCR text of knitting pattern pages
 * using fixed rules, and produces a PatternParseResult. parse takes text already split by region
 * kind, while parseFullDocument takes one whole page and also picks out a designer, a style and a
 * season. Both send size text through parseSizes. parseSizes runs three structured extractors (a
 * size table, slash-separated rows and inline label blocks) and joins all their results. It falls
 * back to loose key/value pairs only when the joined list is empty, then normalizes, dedupes and
 * sorts the entries. formatSizeGroups turns the finished entries into one display line per
 * measure.
 */
package com.lorlenor.shared.domain.service

import com.lorlenor.shared.domain.model.BuiltinStitchCatalog
import com.lorlenor.shared.domain.model.PatternSizeEntry
import kotlin.math.roundToInt

/**
 * 从分区 OCR 文本中提取毛线、密度、尺寸与结构说明（规则引擎）。
 */
object PatternRegionTextParser {

    /** 从说明页识别设计师、适用、季节。 */
    private val designerLine =
        Regex(
            """(?:设计师|设计|Designer|Designed\s*by|Design(?:er)?)\s*[:：]\s*(.+)""",
            RegexOption.IGNORE_CASE,
        )

    /**
     * extractStyle returns the first hint in this list order that occurs anywhere in the text, so
     * a page mentioning both 背心 and 毛衣 is labelled 背心.
     */
    private val styleHints =
        listOf("背心", "短裤", "短袖", "开襟", "套头衫", "裙子", "围巾", "披肩", "袜子", "配饰", "玩具", "毯子", "居家用品", "毛衣", "外套", "帽子", "手套", "围脖")

    /** 毛线区的标题行（非毛线内容），需剥离 */
    private val yarnHeaderLine =
        Regex(
            """^(所用毛线|毛线|材料|配线|备料|纱线|Yarns?|Materials?|You\s*need|Required\s*yarns?)\s*[:：]?$""",
            RegexOption.IGNORE_CASE,
        )

    /** 含针具/密度等信息的短行丢弃 */
    private val yarnNoiseLine =
        Regex(
            """(棒针|钩针|环针|密度|试片|针号|gauge|needles?|记号扣|缝合针|别针|钩针号|编织工具|辅料)""",
            RegexOption.IGNORE_CASE,
        )

    /**
     * The index in this list is the sort rank used by sizeSortKey. normalizeSizeLabel keeps its
     * uppercased form only for labels in this list or of the form digits plus 号.
     */
    private val sizeOrder = listOf("XXS", "XS", "S", "M", "L", "XL", "XXL", "2XL", "3XL", "4XL")

    /**
     * Lookups use firstOrNull with contains, so order decides ties: a line with 成品胸围 matches 胸围
     * first, and one with Sleeve Length matches Sleeve before Length.
     */
    private val measureNames = listOf(
        "胸围", "胸宽", "成品胸围", "腰围", "臀围", "衣长", "身长", "袖长", "肩宽", "领围", "下摆",
        "Bust", "Chest", "Waist", "Hip", "Sleeve", "Length", "Shoulder",
    )

    /**
     * Used with matches, so the whole token must be a size. Because it is case-insensitive, a lone
     * lowercase s, m or l token also counts as a size.
     */
    private val sizeToken =
        Regex("(?i)(?:XXS|XXL|XS|XL|S|M|L|2XL|3XL|4XL|\\d+\\s*号)")
    /**
     * Captures unsigned integers or decimals only, so in a range such as 90-96 each end is found
     * separately.
     */
    private val numberToken = Regex("""\d+(?:\.\d+)?""")

    /**
     * A missing region reads as an empty string, and yarnItems is always returned empty here.
     */
    fun parse(rawByKind: Map<PatternParseRegionKind, String>): PatternParseResult {
        val yarnRaw = rawByKind[PatternParseRegionKind.Yarn].orEmpty()
        val gaugeRaw = rawByKind[PatternParseRegionKind.Gauge].orEmpty().trim()
        val sizeRaw = rawByKind[PatternParseRegionKind.Size].orEmpty()
        val structureRaw = rawByKind[PatternParseRegionKind.Structure].orEmpty().trim()

        val yarnRawText = cleanYarnText(yarnRaw)
        val sizes = parseSizes(sizeRaw)
        val structureParts =
            structureRaw.lines().map { it.trim() }.filter { it.isNotEmpty() }.take(12)
        // Stitch names are matched on the structure text plus the raw yarn text, not the cleaned
        // yarn text.
        val stitchMatches =
            BuiltinStitchCatalog.matchInText(structureRaw + "\n" + yarnRaw).map { it.nameZh }

        return PatternParseResult(
            yarnItems = emptyList(),
            yarnText = yarnRawText,
            gaugeText = gaugeRaw,
            sizes = sizes,
            structurePoints = structureParts,
            structureNotes = structureRaw,
            stitchTags = stitchMatches,
            rawByKind = rawByKind,
        )
    }

    /** 整页 OCR。毛线此处不做规则抽取。 */
    fun parseFullDocument(ocrText: String): PatternParseResult {
        val text = ocrText.trim()
        // A blank page yields a default PatternParseResult without running any extractor.
        if (text.isBlank()) return PatternParseResult()
        val sizes = parseSizes(text)
        val stitches = BuiltinStitchCatalog.matchInText(text).map { it.nameZh }
        val designer = extractDesigner(text)
        val style = extractStyle(text)
        val season = extractSeasonLabel(text)
        return PatternParseResult(
            yarnItems = emptyList(),
            yarnText = "",
            gaugeText = "",
            sizes = sizes,
            structurePoints = emptyList(),
            stitchTags = stitches,
            designer = designer,
            style = style,
            seasonLabel = season,
            rawByKind = mapOf(PatternParseRegionKind.Structure to text),
            structureNotes = "",
        )
    }

    /**
     * Only the first label match is used. The capture is cut at a '|' table separator, so "设计师：ABC
     * | 适用：女" gives "ABC". An empty value or one longer than 40 characters becomes "".
     */
    private fun extractDesigner(text: String): String {
        val m = designerLine.find(text) ?: return ""
        val value = m.groupValues.getOrNull(1).orEmpty().trim().takeWhile { it != '\n' && it != '|' }.trim()
        return value.takeIf { it.length in 1..40 }.orEmpty()
    }

    private fun extractStyle(text: String): String =
        styleHints.firstOrNull { text.contains(it) }.orEmpty()

    /**
     * Branch order matters: 春秋 is tested before 春季 so the combined label wins. With both 春季 and 冬季
     * present, the result is 春.
     */
    private fun extractSeasonLabel(text: String): String =
        when {
            text.contains("春秋") -> "春秋"
            text.contains("四季") || text.contains("全年") -> "四季"
            text.contains("春季") || text.contains("春天") -> "春"
            text.contains("夏季") || text.contains("夏天") -> "夏"
            text.contains("秋季") || text.contains("秋天") -> "秋"
            text.contains("冬季") || text.contains("冬天") -> "冬"
            else -> ""
        }

    /** 剥离表头与噪声行后的毛线文本 */
    private fun cleanYarnText(text: String): String {
        // Full-width spaces become ASCII spaces before lines are trimmed. Header lines are dropped
        // only when the whole line is the header word with an optional colon. Lines mentioning
        // tools or gauge are dropped only when shorter than 40 characters.
        if (text.isBlank()) return ""
        return text.replace('\u3000', ' ')
            .lines()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .filterNot { yarnHeaderLine.matches(it) }
            .filterNot { yarnNoiseLine.containsMatchIn(it) && it.length < 40 }
            .joinToString("\n")
            .trim()
    }

    /**
     * Returns entries whose value has been rewritten into "cm / in" form where a number can be
     * read.
     */
    private fun parseSizes(text: String): List<PatternSizeEntry> {
        if (text.isBlank()) return emptyList()
        val lines = text.replace('\u3000', ' ').lines().map { it.trim() }.filter { it.isNotEmpty() }

        val fromMatrix = parseSizeMatrix(lines)
        val fromSlashRows = parseSlashMeasureRows(lines)
        val fromInline = parseInlineSizeBlocks(text)
        // The three results are joined rather than chosen between. A line like "尺码 S M L" is read
        // by both the matrix and slash extractors, so duplicates are expected here and are removed
        // by distinctBy below.
        val fromFallback = (fromMatrix ?: emptyList()) + (fromSlashRows ?: emptyList()) + (fromInline ?: emptyList())

        // Loose pair matching runs only when all three structured extractors found nothing.
        val merged = fromFallback.ifEmpty { parseFallbackPairs(text, lines) }
        return merged
            .map { normalizeSizeEntry(it) }
            .filter { it.label.isNotBlank() || it.measure.isNotBlank() }
            .distinctBy { "${it.measure}|${normalizeSizeLabel(it.label)}|${it.value}" }
            .sortedWith(compareBy<PatternSizeEntry> { measureSortKey(it.measure) }.thenBy { sizeSortKey(it.label) })
    }

    /**
     * Any measure containing 胸, including 胸宽 and 成品胸围, collapses to 胸围. A blank measure also
     * defaults to 胸围. Names without an alias, such as 领围 or 下摆, pass through unchanged and sort
     * last.
     */
    private fun normalizeSizeEntry(e: PatternSizeEntry): PatternSizeEntry {
        val measure =
            when {
                e.measure.contains("胸", ignoreCase = true) ||
                    e.measure.equals("Bust", ignoreCase = true) ||
                    e.measure.equals("Chest", ignoreCase = true) -> "胸围"
                e.measure.contains("衣长") || e.measure.contains("身长") || e.measure.equals("Length", ignoreCase = true) -> "衣长"
                e.measure.contains("袖") || e.measure.equals("Sleeve", ignoreCase = true) -> "袖长"
                e.measure.contains("腰") || e.measure.equals("Waist", ignoreCase = true) -> "腰围"
                e.measure.contains("臀") || e.measure.equals("Hip", ignoreCase = true) -> "臀围"
                e.measure.contains("肩") || e.measure.equals("Shoulder", ignoreCase = true) -> "肩宽"
                e.measure.isBlank() -> "胸围"
                else -> e.measure
            }
        val label = normalizeSizeLabel(e.label)
        val value = ensureCmInch(e.value)
        return e.copy(label = label, measure = measure, value = value)
    }

    /**
     * Uppercases the label and strips its spaces, keeping that form only for known sizes or digits
     * plus 号. For example " xl " gives "XL" and "12 号" gives "12号", while any other label comes
     * back only trimmed.
     */
    private fun normalizeSizeLabel(raw: String): String {
        var s = raw.trim().uppercase().replace(" ", "")
        if (s !in sizeOrder && !s.matches(Regex("""\d+号"""))) s = raw.trim()
        return s
    }

    /**
     * Measures other than the six listed share key 10 and sort after them.
     */
    internal fun measureSortKey(measure: String): Int =
        when (measure) {
            "胸围" -> 0
            "衣长" -> 1
            "袖长" -> 2
            "腰围" -> 3
            "臀围" -> 4
            "肩宽" -> 5
            else -> 10
        }

    /**
     * Unknown labels, including every 号 label, get 50. The stable sort in parseSizes keeps their
     * incoming order.
     */
    internal fun sizeSortKey(label: String): Int {
        val key = label.uppercase()
        val idx = sizeOrder.indexOf(key)
        return if (idx >= 0) idx else 50
    }

    /** 统一为「cm / in」展示；识别后换算 */
    private fun ensureCmInch(raw: String): String {
        val s = raw.trim()
        if (s.isBlank()) return s
        // \b does not match between a digit and a letter, so "96cm" sets hasCm to false and is
        // handled by the numOnly branch instead.
        val hasCm = s.contains(Regex("(?i)\\bcm\\b"))
        val hasIn = s.contains(Regex("""(?i)(?:\bin(?:ch)?\b|["″’'])"""))
        // With both units present, the first cm number and first inch number are used, so "96 cm /
        // 38 in" is rebuilt as "96 cm / 38 in". If only one number is readable, the other is
        // derived at 2.54 cm per inch.
        if (hasCm && hasIn) {
            val cm =
                (Regex("""(?i)(\d+(?:\.\d+)?)\s*cm""").find(s)?.groupValues?.getOrNull(1)?.toDoubleOrNull())
            val inch =
                (Regex("""(?i)(\d+(?:\.\d+)?)\s*(?:in(?:ch)?|["″])""").find(s)?.groupValues?.getOrNull(1)?.toDoubleOrNull())

            if (cm != null || inch != null) {
                val cmOut = cm ?: inch?.let { it * 2.54 }
                val inchOut = inch ?: cm?.let { it / 2.54 }
                if (cmOut != null && inchOut != null) {
                    return "${trimNum(cmOut)} cm / ${trimNum(inchOut)} in"
                }
                return s
            }
        }

        // A bare number counts as centimetres: "96cm" gives 96/2.54 = 37.795, shown as "96 cm /
        // 37.8 in".
        val numOnly = Regex("""(?i)^(\d+(?:\.\d+)?)\s*(?:cm|厘米)?$""").find(s)?.groupValues?.getOrNull(1)?.toDoubleOrNull()
        if (numOnly != null) {
            return "${trimNum(numOnly)} cm / ${trimNum(numOnly / 2.54)} in"
        }

        // "38\"" gives 38 × 2.54 = 96.52, shown as "96.5 cm / 38 in".
        val inchOnly =
            Regex("""(?i)^(\d+(?:\.\d+)?)\s*(?:in(?:ch)?|["″])$""").find(s)?.groupValues?.getOrNull(1)?.toDoubleOrNull()
        if (inchOnly != null) {
            return "${trimNum(inchOnly * 2.54)} cm / ${trimNum(inchOnly)} in"
        }

        // Examples: "96/38" gives 96 > 76, so cm is 96, and "38/96" gives 38 > 192 false, so cm is
        // also 96.
        val pair = Regex("""^(\d+(?:\.\d+)?)\s*[/／]\s*(\d+(?:\.\d+)?)$""").find(s)
        if (pair != null) {
            val a = pair.groupValues[1].toDouble()
            val b = pair.groupValues[2].toDouble()
            // 裸数字对：前值大于后值两倍时按 cm/in，否则按 in/cm
            val cmVal = if (a > b * 2) a else b
            val inVal = if (a > b * 2) b else a
            return "${trimNum(cmVal)} cm / ${trimNum(inVal)} in"
        }

        // Only strings of at most 8 characters use their first number, so "90-96" becomes "90 cm /
        // 35.4 in". Longer text is kept as is.
        val n = numberToken.find(s)?.value?.toDoubleOrNull()
        if (n != null && s.length <= 8) {
            return "${trimNum(n)} cm / ${trimNum(n / 2.54)} in"
        }
        return s
    }

    /**
     * Rounds to one decimal and drops a trailing ".0": 37.795 gives 378/10 = 37.8, and 96.0 gives
     * "96".
     */
    private fun trimNum(v: Double): String {
        val rounded = (v * 10).roundToInt() / 10.0
        return if (rounded == rounded.toLong().toDouble()) rounded.toLong().toString() else rounded.toString()
    }

    /**
     * Returns null rather than an empty list so parseSizes can treat "no table" uniformly.
     */
    private fun parseSizeMatrix(lines: List<String>): List<PatternSizeEntry>? {
        if (lines.size < 2) return null
        // 表头：首个含至少两个尺码、且不以测量项开头的行
        val headerIdx =
            lines.mapIndexedNotNull { idx, line ->
                val tokens = line.split(Regex("[\\s\\t|/／｜,，]+")).filter { it.isNotBlank() }
                val sizeTokens = tokens.filter { sizeToken.matches(it) }.map { normalizeSizeLabel(it) }
                if (sizeTokens.size >= 2 && !measureNames.any { line.startsWith(it, ignoreCase = true) }) {
                    idx to sizeTokens
                } else {
                    null
                }
            }.firstOrNull()
        headerIdx ?: return null
        val (headerIndex, sizeLabels) = headerIdx
        val result = mutableListOf<PatternSizeEntry>()

        // Only rows after the header are read, and rows naming no measure are skipped.
        for (i in headerIndex + 1 until lines.size) {
            val line = lines[i]
            val measure = measureNames.firstOrNull { line.contains(it, ignoreCase = true) } ?: continue
            // The rightmost numbers are kept, so digits inside the row label are dropped. With
            // header "S M L" and row "胸围 88 92 96", S gets 88, M gets 92 and L gets 96. A row with
            // fewer numbers fills the first labels only.
            val nums = numberToken.findAll(line).map { it.value }.toList().takeLast(sizeLabels.size)
            nums.forEachIndexed { j, v ->
                if (j < sizeLabels.size) {
                    result.add(PatternSizeEntry(sizeLabels[j], v, measure))
                }
            }
        }
        return result.takeIf { it.isNotEmpty() }
    }

    /** 斜杠/竖线/顿号分隔的测量行，如「胸围/56、67cm」 */
    private fun parseSlashMeasureRows(lines: List<String>): List<PatternSizeEntry>? {
        // Size labels come from the first line yielding at least two sizes, after removing
        // 尺码/Size. If a line's split on spaces and commas yields fewer than two, it is retried
        // with a split only on slashes and pipes.
        val sizes =
            lines.firstNotNullOfOrNull { line ->
                val tokenSizes =
                    line.replace(Regex("尺码|Size", RegexOption.IGNORE_CASE), " ")
                        .split(Regex("[\\s\\t|/／｜,，]+"))
                        .map { it.trim() }
                        .filter { it.isNotEmpty() }
                        .map { normalizeSizeLabel(it) }
                        .filter { sizeToken.matches(it) || it in sizeOrder }
                if (tokenSizes.size >= 2) {
                    tokenSizes
                } else {
                    line.split(Regex("[/／|｜]")).map { it.trim() }.filter { sizeToken.matches(it) }
                        .map { normalizeSizeLabel(it) }
                        .takeIf { it.size >= 2 }
                }
            } ?: return null

        val out = mutableListOf<PatternSizeEntry>()
        // Every line is scanned, including lines before the size line.
        for (line in lines) {
            val measure = measureNames.firstOrNull { line.contains(it, ignoreCase = true) } ?: continue
            // Takes the text after the first occurrence of the measure name, so "胸围：88/92/96cm"
            // leaves "88/92/96cm".
            val after = line.substringAfter(measure).trim().trim(':', '：', ' ')
            // Each piece keeps only its first number, so units are dropped. Pieces without digits,
            // like the empty piece before a leading slash, vanish.
            val parts =
                after.split(Regex("[/／|｜、,]+"))
                    .map { it.trim() }
                    .mapNotNull { numberToken.find(it)?.value }
            // A row needs at least two numbers, and numbers beyond the number of sizes are
            // ignored.
            if (parts.size >= 2) {
                parts.forEachIndexed { i, v ->
                    if (i < sizes.size) out.add(PatternSizeEntry(sizes[i], v, measure))
                }
            }
        }
        return out.takeIf { it.isNotEmpty() }
    }

    private fun parseInlineSizeBlocks(text: String): List<PatternSizeEntry>? {
        val out = mutableListOf<PatternSizeEntry>()
        // Captures a size label not bordered by Latin letters, then its body up to the next
        // semicolon or newline. For example "M：胸围92cm 衣长60" gives label M and body "胸围92cm 衣长60".
        val block = Regex("""(?i)(?<![A-Za-z])(XXS|XXL|XS|XL|S|M|L|2XL|3XL|4XL|\d+号)(?![A-Za-z])\s*[:：]?\s*([^；;\n]+)""")
        block.findAll(text).forEach { m ->
            val label = normalizeSizeLabel(m.groupValues[1])
            val body = m.groupValues[2]
            var hit = false
            // Each measure name is tried separately, so the body above yields (M, 92cm, 胸围) and
            // (M, 60, 衣长). 胸围 and 成品胸围 can both hit the same number, and the two entries merge
            // after normalization.
            for (mn in measureNames) {
                Regex("""$mn\s*[:：]?\s*([0-9.]+(?:\s*(?:cm|厘米|in|inch|["″]))?)""", RegexOption.IGNORE_CASE)
                    .find(body)?.let { ne ->
                        out.add(PatternSizeEntry(label, ne.groupValues[1], mn))
                        hit = true
                    }
            }
            if (!hit) {
                // With no named measure, the whole trimmed body is stored as a 胸围 value, provided
                // it contains a digit.
                numberToken.find(body)?.value?.let { out.add(PatternSizeEntry(label, body.trim(), "胸围")) }
            }
        }
        return out.takeIf { it.isNotEmpty() }
    }

    private fun parseFallbackPairs(
        text: String,
        lines: List<String>,
    ): List<PatternSizeEntry> {
        val found = mutableListOf<PatternSizeEntry>()
        val pairRegex =
            Regex(
                """(?<![A-Za-z])(胸围|腰围|臀围|衣长|身长|袖长|肩宽|XXS|XXL|XS|XL|S|M|L)(?![A-Za-z])\s*[:：]?\s*([0-9./~\-–～]+\s*(?:cm|厘米|in|inch)?)""",
                RegexOption.IGNORE_CASE,
            )
        // Values may be ranges using ~, - or –. A measure key gets an empty label, while a size
        // key becomes the label with measure 胸围, so "S 88 M 92" gives (S, 88) and (M, 92).
        pairRegex.findAll(text).forEach { m ->
            val key = m.groupValues[1]
            val value = m.groupValues[2].trim()
            val measure =
                if (measureNames.any { it.equals(key, ignoreCase = true) } ||
                    key.contains("围") ||
                    key.contains("长")
                ) {
                    key
                } else {
                    "胸围"
                }
            val label =
                if (measure == key) "" else normalizeSizeLabel(key)
            found.add(PatternSizeEntry(label, value, measure))
        }
        // This colon-split pass runs only when the pair regex matched nothing. A key containing a
        // measure name wins over a key that is a size token.
        if (found.isEmpty()) {
            lines.forEach { line ->
                val parts = line.split(Regex("[:：]"), limit = 2)
                if (parts.size == 2) {
                    val k = parts[0].trim()
                    val v = parts[1].trim()
                    when {
                        measureNames.any { k.contains(it, ignoreCase = true) } ->
                            found.add(PatternSizeEntry("", v, measureNames.first { k.contains(it, ignoreCase = true) }))
                        sizeToken.matches(k) ->
                            found.add(PatternSizeEntry(normalizeSizeLabel(k), v, "胸围"))
                    }
                }
            }
        }
        return found
    }

    /** 尺码表按测量项分组并格式化 */
    fun formatSizeGroups(entries: List<PatternSizeEntry>): List<Pair<String, String>> {
        if (entries.isEmpty()) return emptyList()
        return entries
            .groupBy { it.measure.ifBlank { "尺寸" } }
            .entries
            .sortedBy { measureSortKey(it.key) }
            .map { (measure, list) ->
                val title =
                    when (measure) {
                        "胸围" -> "胸围尺寸"
                        else -> "${measure}尺寸"
                    }
                val line =
                    list.sortedBy { sizeSortKey(it.label) }
                        .joinToString("  ") { e ->
                            val sz = e.label.ifBlank { "—" }
                            "$sz: ${e.value}"
                        }
                title to line
            }
    }
}
