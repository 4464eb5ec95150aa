/*
 * Turns pasted knitting instructions into a ChartParseResult, trying the local KnitChartDsl parser
 * first and calling the chat client only when that parse has no rows or reports errors. The chat
 * reply is cut down to its outermost JSON object and read with regexes and bracket counting rather
 * than a JSON library. decodeChart then rebuilds each row through KnitChartDsl.parseSequence,
 * sizing each row from the previous row's produce count. Hints taken from the input (knitting in
 * the round, cast-on count, length conditions) go into the prompt, and the cast-on hint also fills
 * in a count the reply leaves out.
 */
package com.lorlenor.shared.domain.service.chart

import com.lorlenor.shared.domain.model.ChartParseResult
import com.lorlenor.shared.domain.model.ChartRow
import com.lorlenor.shared.domain.model.KnitChart
import com.lorlenor.shared.domain.service.DeepSeekChatClient
import kotlin.coroutines.cancellation.CancellationException

class DeepSeekChartParser(
    private val chatClient: DeepSeekChatClient,
) {
    /**
     * Outcomes: trimmed input under 8 characters fails; a clean local parse succeeds without any
     * chat call; with the client disabled, the local result or a failure is returned; otherwise
     * the chat path runs.
     */
    suspend fun parse(rawText: String): Result<ChartParseResult> {
        val text = rawText.trim()
        if (text.length < 8) {
            return Result.failure(IllegalArgumentException("请粘贴更完整的针法说明"))
        }

        val local = KnitChartDsl.parseLoose(text)
        // Local warnings do not block this shortcut; only a missing chart, zero rows or any error
        // does.
        if (local.chart != null && local.chart.rows.isNotEmpty() && local.errors.isEmpty()) {
            val hints = KnitChartDsl.extractHints(text)
            // Example: local notes "A" and length notes ["x", "y"] give "A\nx\ny". Blank notes and
            // an empty list are dropped, so no stray newline appears.
            val mergedNotes = listOfNotNull(
                local.chart.notes.takeIf { it.isNotBlank() },
                hints.lengthNotes.takeIf { it.isNotEmpty() }?.joinToString("\n"),
            ).joinToString("\n")
            val chart = local.chart.copy(notes = mergedNotes)
            // sourceDsl is regenerated from the merged chart with the hinted cast-on, and warnings
            // are deduplicated after the length-note warnings are added.
            return Result.success(
                local.copy(
                    chart = chart,
                    warnings = (local.warnings + hints.lengthNotes.map { "长度条件未展开为多行：$it" }).distinct(),
                    sourceDsl = KnitChartDsl.format(chart, hints.castOn),
                ),
            )
        }

        if (!chatClient.isEnabled()) {
            // A local chart that has errors is still returned as success here, so the caller can
            // read its errors list; only a null chart becomes a failure.
            return if (local.chart != null) {
                Result.success(local)
            } else {
                Result.failure(IllegalStateException("AI 助手暂时不可用"))
            }
        }

        // Any throw below other than cancellation, including error() on missing JSON or rows and
        // a failed chat result, becomes Result.failure.
        return runCatching {
            // Hints are extracted again because the earlier extraction happened only inside the
            // local-success branch.
            val hints = KnitChartDsl.extractHints(text)
            val promptBody = buildString {
                append(text)
                append("\n\n[解析提示]")
                if (hints.inTheRound) append("\n- 本文为圈织，inTheRound=true。")
                if (hints.castOn != null) {
                    // Asks the model to state the repeat count so that N times the unit's stitch
                    // count equals the cast-on, which lets parseSequence fill the row exactly.
                    append("\n- 起针/本圈针数疑似 ${hints.castOn}；「到底」请写成 * token * N，使 N*单元针数=${hints.castOn}。")
                } else {
                    append("\n- 文中未写起针数：「重复(…)到底」请输出一个循环单元，并在 notes 说明需补充针数。")
                }
                if (hints.lengthNotes.isNotEmpty()) {
                    append("\n- 以下是长度条件，不要臆造行数，只放进 notes：")
                    hints.lengthNotes.forEach { append("\n  · $it") }
                }
            }

            // getOrThrow turns a failed chat result into an exception that the surrounding
            // runCatching catches.
            val content = chatClient.chat(
                systemPrompt = SYSTEM_PROMPT,
                userPrompt = promptBody,
            ).getOrThrow()
            val json = extractJsonObject(content)
                ?: error("无法解析 JSON")
            // Passing the hint lets a reply with a null castOnStitches still size its first row.
            decodeChart(json, hintCastOn = hints.castOn)
        }.onFailure { if (it is CancellationException) throw it }
    }

    private fun decodeChart(json: String, hintCastOn: Int?): ChartParseResult {
        val errors = mutableListOf<String>()
        val warnings = mutableListOf<String>()

        val title = readString(json, "title").orEmpty()
        val inTheRound = readBoolean(json, "inTheRound") ?: false
        val notes = readString(json, "notes").orEmpty()
        // Lookup order is castOnStitches, then stitchesPerRound, then the hint; an explicit JSON
        // null also falls through, because readInt returns null for it.
        val castOn = readInt(json, "castOnStitches")
            ?: readInt(json, "stitchesPerRound")
            ?: hintCastOn

        val rowsBody = extractJsonArrayBody(json, "rows")
            ?: error("JSON 缺少 rows 数组")
        val rowObjects = extractObjects(rowsBody)
        if (rowObjects.isEmpty()) error("rows 为空")

        val rows = mutableListOf<ChartRow>()
        for (obj in rowObjects) {
            // The default label counts accepted rows only: if the first object has no sequence and
            // the second has no label, the second is labelled "1".
            val label = readString(obj, "label") ?: (rows.size + 1).toString()
            val side = readString(obj, "side").orEmpty()
            val sequence = readString(obj, "sequence").orEmpty()
            if (sequence.isBlank()) {
                errors += "R$label 缺少 sequence"
                continue
            }
            // A missing side is treated as right side.
            val isRs = side.isBlank() || side.contains("RS", true) ||
                side.contains("正") || side.contains("Rnd", true)
            // Null for the first accepted row; after that, the produce count of the last row that
            // parsed.
            val entryStitch = rows.lastOrNull()?.produce
            // Each row is sized from the row before; the known cast-on count sizes the first row.
            val targetWidth = entryStitch ?: castOn
            val (cells, seqWarnings) = KnitChartDsl.parseSequence(
                sequence = sequence,
                prevProduce = entryStitch,
                targetWidth = targetWidth,
            )
            warnings += seqWarnings.map { "R$label: $it" }
            if (cells.isEmpty()) {
                errors += "R$label 无法解析 sequence: $sequence"
                continue
            }
            // In the round, every row is marked right side whatever its side text says.
            rows += ChartRow(
                label = label,
                cells = cells,
                isRightSide = inTheRound || isRs,
            )
        }

        if (rows.isEmpty()) {
            // The generic error appears only when no per-row error was recorded.
            return ChartParseResult(
                chart = null,
                errors = errors.ifEmpty { listOf("没有可用行") },
                warnings = warnings,
            )
        }

        // Example: the previous row produces 20 and this row consumes 18, so the issue is stored
        // on the row and copied into warnings; mismatched rows are kept, not dropped or turned
        // into errors.
        val validated = rows.mapIndexed { index, row ->
            val rowIssues = mutableListOf<String>()
            if (index > 0) {
                val fromPrev = rows[index - 1].produce
                if (row.consume != fromPrev) {
                    rowIssues += "吃针 ${row.consume}，上一行出针 $fromPrev，未对齐"
                }
            }
            row.copy(issues = rowIssues)
        }
        warnings += validated.flatMap { row -> row.issues.map { "R${row.label}: $it" } }

        // Without any cast-on count, repeat-to-end sequences can only be laid out as one unit, so
        // the user is told how to supply it.
        if (castOn == null) {
            warnings += "未识别起针/本圈针数：「到底」类写法只展示循环单元；请在 DSL 顶部加「起针: N」后再点解析"
        }

        val chart = KnitChart(
            title = title,
            inTheRound = inTheRound,
            rows = validated,
            notes = notes,
        )
        // A chart is returned even when some rows were skipped with errors.
        return ChartParseResult(
            chart = chart,
            errors = errors,
            warnings = warnings.distinct(),
            sourceDsl = KnitChartDsl.format(chart, castOn = castOn),
        )
    }

    companion object {
        /**
         * Keys named here match those decodeChart reads: title, inTheRound, castOnStitches, notes,
         * and rows with label, side and sequence. stitchesPerRound is accepted on decode even
         * though the prompt never asks for it.
         */
        private const val SYSTEM_PROMPT = """你是棒针图表助手。用户会粘贴中英文织法说明。请转成图表行，只输出一个 JSON（不要 Markdown）：
{
  "title": "可选标题",
  "inTheRound": false,
  "castOnStitches": null,
  "notes": "可选备注",
  "rows": [
    {"label": "1", "side": "RS", "sequence": "k1, yo, k2tog, k1"}
  ]
}
字段规则：
- inTheRound：出现「圈」「圆织」「Rnd」则为 true；圈织每行 side 用 "RS"。
- castOnStitches：文中起针/本圈总针数；没有则 null，不要猜。
- 「重复(A, B)到底 / * A, B * to end」：
  · 若已知针数 N：sequence 写成 "* A, B * T"（T=N/单元针数），或保留「重复(A, B)到底」原文。
  · 若未知针数：sequence 只写一个单元 "A, B"，notes 说明需补充针数。不要臆造 T。
- 「重复圈2直至边长5cm / 织到某长度」：不要复制多行；只保留花型本身各一行，把长度条件写入 notes。
- 「收针建立圈1」等：label 用数字，notes 可注明收针建立。
- 中文针法映射：1下/下针→k1，1上/上针→p1，ktbl/扭下，ptbl/扭上，sl1wyif/sl1wyib/滑针→sl。
sequence 可用 token（逗号分隔，可 * yo, k2tog * 4 或 重复(ktbl, ptbl)到底）：
k / kN / p / pN / yo / k2tog / ssk / k3tog / m1 / sl / ktbl / ptbl / c4f / c4b / ns
整行「上针」对齐上一行宽度时 sequence 写 "p"。
不要编造图里没有的行。只输出 JSON。

示例输入：
圈1：重复(ktbl,ptbl)到底
圈2：重复(ktbl,1上)到底
重复圈2，直至罗纹边长5cm
收针建立圈1：重复(1下，sl1wyif)到底

示例输出（无起针数）：
{"title":"罗纹","inTheRound":true,"castOnStitches":null,"notes":"重复圈2，直至罗纹边长5cm；到底未写针数，仅展示循环单元","rows":[{"label":"1","side":"RS","sequence":"重复(ktbl, ptbl)到底"},{"label":"2","side":"RS","sequence":"重复(ktbl, p1)到底"},{"label":"3","side":"RS","sequence":"重复(k1, sl)到底"},{"label":"4","side":"RS","sequence":"重复(sl, p1)到底"}]}"""

        private fun extractAssistantContent(responseJson: String): String? {
            val regex = Regex("\"content\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"")
            val match = regex.find(responseJson) ?: return null
            return unescape(match.groupValues[1])
        }

        /**
         * After code fences are stripped, the span runs from the first '{' to the last '}', so
         * prose around the JSON is dropped: "Here: {...} done" gives "{...}". Returns null when
         * there is no such pair.
         */
        private fun extractJsonObject(content: String): String? {
            val trimmed = content
                .trim()
                .removePrefix("```json")
                .removePrefix("```JSON")
                .removePrefix("```")
                .removeSuffix("```")
                .trim()
            val start = trimmed.indexOf('{')
            val end = trimmed.lastIndexOf('}')
            if (start >= 0 && end > start) return trimmed.substring(start, end + 1)
            return null
        }

        /**
         * Uses the first place the quoted key appears and the first '[' after it, then counts
         * brackets to the matching ']'. Returns the text between them, or null if the key, the '['
         * or the match is missing.
         */
        private fun extractJsonArrayBody(json: String, key: String): String? {
            val keyIndex = json.indexOf("\"$key\"")
            if (keyIndex < 0) return null
            val open = json.indexOf('[', keyIndex)
            if (open < 0) return null
            var depth = 0
            var close = -1
            for (i in open until json.length) {
                when (json[i]) {
                    '[' -> depth++
                    ']' -> {
                        depth--
                        if (depth == 0) {
                            close = i
                            break
                        }
                    }
                }
            }
            if (close < 0) return null
            return json.substring(open + 1, close)
        }

        /**
         * Collects each brace-balanced span that starts at depth 0; nested objects stay inside
         * their parent's span, and commas or whitespace between objects are skipped.
         */
        private fun extractObjects(arrayBody: String): List<String> {
            val objects = mutableListOf<String>()
            var depth = 0
            var start = -1
            for (i in arrayBody.indices) {
                when (arrayBody[i]) {
                    '{' -> {
                        if (depth == 0) start = i
                        depth++
                    }
                    '}' -> {
                        depth--
                        if (depth == 0 && start >= 0) {
                            objects += arrayBody.substring(start, i + 1)
                            start = -1
                        }
                    }
                }
            }
            return objects
        }

        private fun readString(obj: String, key: String): String? {
            // The value pattern accepts escaped characters, so an escaped quote inside a value
            // does not end it early.
            val regex = Regex("\"$key\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"")
            val match = regex.find(obj) ?: return null
            // A blank value or the literal string "null" becomes null, so callers fall back to
            // orEmpty or a default.
            return unescape(match.groupValues[1]).takeIf { it.isNotBlank() && it != "null" }
        }

        private fun readBoolean(obj: String, key: String): Boolean? {
            // Matches only unquoted true or false, in any case; a quoted "true" yields null.
            val regex = Regex("\"$key\"\\s*:\\s*(true|false)", RegexOption.IGNORE_CASE)
            val match = regex.find(obj) ?: return null
            return match.groupValues[1].equals("true", true)
        }

        private fun readInt(obj: String, key: String): Int? {
            // A decimal such as 12.5 matches as "12", and digits too large for Int make
            // toIntOrNull return null.
            val regex = Regex("\"$key\"\\s*:\\s*(-?\\d+|null)", RegexOption.IGNORE_CASE)
            val match = regex.find(obj) ?: return null
            val raw = match.groupValues[1]
            if (raw.equals("null", true)) return null
            return raw.toIntOrNull()
        }

        /**
         * Only the \n, \r, \t, \" and \\ escapes are converted; any other escape is left as
         * written.
         */
        private fun unescape(value: String): String = value
            .replace("\\n", "\n")
            .replace("\\r", "\r")
            .replace("\\t", "\t")
            .replace("\\\"", "\"")
            .replace("\\\\", "\\")

        private fun jsonString(value: String): String {
            val escaped = value
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t")
            return "\"$escaped\""
        }
    }
}
