/*
 * Turns whole-pattern OCR text into a PatternParseResult by asking the DeepSeek chat client for a
 * single JSON object, then reading that reply field by field with regex and bracket-counting
 * helpers instead of a JSON library. The local PatternRegionTextParser result is computed first on
 * every call. It is the whole result when the assistant is off, the text is blank or the call
 * fails, and it also fills in any single field the model leaves empty. The system prompt names the
 * expected keys, and the reader also accepts several alternate key names for the same data.
 */
package com.lorlenor.shared.domain.service

import com.lorlenor.shared.domain.model.BuiltinStitchCatalog
import com.lorlenor.shared.domain.model.ParsedYarnInfo
import com.lorlenor.shared.domain.model.PatternSizeEntry
import kotlin.coroutines.cancellation.CancellationException

class DeepSeekPatternParser(private val chatClient: DeepSeekChatClient) {

    /**
     * Whole-document OCR + DeepSeek structuring. Falls back to the local heuristic parser
     * when the assistant is off, the text is blank, or the call fails.
     */
    suspend fun parseFullDocument(ocrText: String): PatternParseOutcome {
        val trimmed = ocrText.trim()
        // Computed before either early return because every path reuses it, including a successful
        // model call, where it supplies values for fields the model left empty.
        val heuristic = PatternRegionTextParser.parseFullDocument(trimmed)
        // The enabled check runs before the blank check, so when the assistant is off the note
        // gives that reason even if the OCR text is also blank.
        if (!chatClient.isEnabled()) {
            return PatternParseOutcome(
                result = heuristic,
                source = PatternParseSource.Heuristic,
                note = "AI 助手已关闭，已用本地规则解析。",
            )
        }
        if (trimmed.isBlank()) {
            return PatternParseOutcome(
                result = heuristic,
                source = PatternParseSource.Heuristic,
                note = "整本 OCR 无可用文本",
            )
        }
        // Any exception other than cancellation inside this block, from the chat call's getOrThrow
        // or from parseModelJson finding no JSON, becomes a DeepSeekFallback outcome. The exception
        // message is shown in the user-facing text.
        return runCatching {
            val content = chatClient.chat(SYSTEM_PROMPT, buildUserPrompt(trimmed)).getOrThrow()
            val merged = parseModelJson(content, trimmed, heuristic)
            PatternParseOutcome(
                result = merged,
                source = PatternParseSource.DeepSeek,
                note = "已用整本 OCR + DeepSeek 智能解析，请核对分项信息后保存。",
            )
        }.getOrElse { e ->
            if (e is CancellationException) throw e
            // Cancellation is rethrown just above, so a cancelled coroutine propagates instead of
            // being reported to the user as a DeepSeek failure.
            PatternParseOutcome(
                result = heuristic,
                source = PatternParseSource.DeepSeekFallback,
                note = "DeepSeek 调用失败（${e.message ?: "未知错误"}），已回退本地规则解析。",
            )
        }
    }

    /**
     * The user prompt is one instruction line, a blank line, then the trimmed OCR text; all field
     * rules live in SYSTEM_PROMPT.
     */
    private fun buildUserPrompt(ocrText: String): String = buildString {
        appendLine("以下是整本图解 OCR 文本（可能有错字、断行）。请按系统要求整理：")
        appendLine()
        append(ocrText.trim())
    }

    /**
     * Each field is taken from the model JSON first, then from an alternate key where one exists,
     * then from the heuristic result, so a partial reply still yields a complete result.
     */
    private fun parseModelJson(body: String, fullOcr: String, heuristic: PatternParseResult): PatternParseResult {
        // error() throws an IllegalStateException, which the runCatching in parseFullDocument
        // turns into a fallback outcome whose note carries this message.
        val json = body.extractJsonObject() ?: error("未找到 JSON")
        val yarns = parseYarnItems(json)
        val yarnTextModel = json.readJsonField("yarnText").orEmpty()
        // When there is no flat gaugeText string, the text is built from a nested "gauge" object
        // if the model returned one.
        val gaugeModel = json.readJsonField("gaugeText").orEmpty().ifBlank {
            json.readGaugeCombined()
        }
        val structurePoints = json.readJsonStringArray("structurePoints").ifEmpty {
            json.readJsonStringArray("structure")
        }
        val structureNotesModel = json.readJsonField("structureNotes").orEmpty()
        val stitchTags = json.readJsonStringArray("stitchTags")
        val sizes = parseSizes(json)
        val designer = json.readJsonField("designer").orEmpty()
            .ifBlank { json.readJsonField("designerName").orEmpty() }
        val style = json.readJsonField("style").orEmpty()
            .ifBlank { json.readJsonField("garmentType").orEmpty() }
        val seasonLabel = json.readJsonField("season").orEmpty()
            .ifBlank { json.readJsonField("seasonLabel").orEmpty() }
        val colorFamilies = json.readJsonStringArray("colorFamilies")
            .ifEmpty { json.readJsonStringArray("colorTags") }
            .ifEmpty {
                // Last resort is a single colorTags string split on ASCII or full-width commas,
                // slashes or 、. For example "a, b/c" gives [a, b, c].
                json.readJsonField("colorTags").orEmpty()
                    .split(",", "，", "/", "、")
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
            }

        // The model's yarn list replaces the heuristic one as a whole; the two lists are never
        // merged.
        val effectiveYarns = yarns.ifEmpty { heuristic.yarnItems }
        val yarnText = yarnTextModel.ifBlank {
            effectiveYarns.map { it.summaryLine() }
                .filter { it.isNotBlank() }
                .joinToString("\n")
                .ifBlank { heuristic.yarnText }
        }
        // Structure points come from the model array, then from the non-empty lines of
        // structureNotes, then from the heuristic. The notes fall back to the chosen points joined
        // by newlines.
        val effectiveStructure = structurePoints.ifEmpty {
            structureNotesModel.lines().map { it.trim() }.filter { it.isNotEmpty() }
        }.ifEmpty { heuristic.structurePoints }
        val structureNotes = structureNotesModel.ifBlank {
            effectiveStructure.joinToString("\n")
        }.ifBlank { heuristic.structureNotes }

        // Stitch tags are matched against the catalog only when the model gave none. The search
        // covers the OCR text plus the chosen notes and yarn text, so names the model wrote
        // elsewhere are still found.
        val finalStitches = stitchTags.ifEmpty {
            BuiltinStitchCatalog.matchInText(
                fullOcr + "\n" + structureNotes + "\n" + yarnText,
            ).map { it.nameZh }
        }

        // rawByKind holds only the full OCR text, keyed as Structure, because this path never
        // splits the document into regions.
        return PatternParseResult(
            yarnItems = effectiveYarns,
            yarnText = yarnText,
            gaugeText = gaugeModel.ifBlank { heuristic.gaugeText },
            sizes = sizes.ifEmpty { heuristic.sizes },
            structurePoints = effectiveStructure,
            structureNotes = structureNotes,
            stitchTags = finalStitches,
            designer = designer.ifBlank { heuristic.designer },
            style = style.ifBlank { heuristic.style },
            seasonLabel = seasonLabel.ifBlank { heuristic.seasonLabel },
            colorFamilies = colorFamilies.ifEmpty { heuristic.colorFamilies },
            rawByKind = mapOf(PatternParseRegionKind.Structure to fullOcr),
        )
    }

    /** Builds gauge text from a nested "gauge" object when no flat gaugeText is given. */
    private fun String.readGaugeCombined(): String {
        val startIdx = indexOf("\"gauge\"")
        if (startIdx < 0) return ""
        val objStart = indexOf('{', startIdx)
        if (objStart < 0) return ""
        // Depth counts braces from the first '{' after the key; the object ends at the '}' that
        // brings depth back to 0. If it never does, "" is returned.
        var depth = 0
        var objEnd = -1
        for (i in objStart until length) {
            when (get(i)) {
                '{' -> depth++
                '}' -> {
                    depth--
                    if (depth == 0) {
                        objEnd = i
                        break
                    }
                }
            }
        }
        if (objEnd < 0) return ""
        val obj = substring(objStart, objEnd + 1)
        // Blank parts are dropped and the rest are joined with " · ". For example
        // {"stitches":"22","needle":"4mm"} gives "针密 22 · 棒针 4mm".
        return listOfNotNull(
            obj.readJsonField("text")?.takeIf { it.isNotBlank() },
            obj.readJsonField("stitches")?.takeIf { it.isNotBlank() }?.let { "针密 $it" },
            obj.readJsonField("rows")?.takeIf { it.isNotBlank() }?.let { "行密 $it" },
            obj.readJsonField("needle")?.takeIf { it.isNotBlank() }?.let { "棒针 $it" },
        ).joinToString(" · ")
    }

    private fun parseYarnItems(json: String): List<ParsedYarnInfo> {
        val body = json.extractJsonArrayBody("yarns") ?: return emptyList()
        // Only brace pairs with no inner braces are matched, so each flat yarn object inside the
        // array body is read on its own.
        return Regex("""\{([^{}]*)\}""").findAll(body).mapNotNull { m ->
            val obj = "{${m.groupValues[1]}}"
            val item = ParsedYarnInfo(
                brand = obj.readJsonField("brand").orEmpty(),
                fiber = obj.readJsonField("fiber").orEmpty()
                    .ifBlank { obj.readJsonField("composition").orEmpty() },
                weight = obj.readJsonField("weight").orEmpty()
                    .ifBlank { obj.readJsonField("thickness").orEmpty() },
                quantity = obj.readJsonField("quantity").orEmpty()
                    .ifBlank { obj.readJsonField("grams").orEmpty() },
                role = obj.readJsonField("role").orEmpty(),
            )
            // Items whose isBlank is true are dropped, so an empty object from the model adds
            // nothing.
            item.takeIf { !it.isBlank }
        }.toList()
    }

    private fun parseSizes(json: String): List<PatternSizeEntry> {
        val body = json.extractJsonArrayBody("sizes") ?: return emptyList()
        return Regex("""\{([^{}]*)\}""").findAll(body).mapNotNull { m ->
            val obj = "{${m.groupValues[1]}}"
            // A size needs a string label (or "size") and a string value. A numeric value such as
            // 86 does not match readJsonField's pattern, so that entry is skipped.
            val label = obj.readJsonField("label") ?: obj.readJsonField("size") ?: return@mapNotNull null
            val value = obj.readJsonField("value") ?: return@mapNotNull null
            // The label is upper-cased with spaces removed ("x l" becomes "XL"); measure defaults
            // to the chest-girth label when missing or blank.
            PatternSizeEntry(
                label = label.uppercase().replace(" ", ""),
                value = value,
                measure = obj.readJsonField("measure").orEmpty().ifBlank { "胸围" },
            )
        }.toList()
    }

    private fun String.extractJsonObject(): String? {
        // Markdown code fences are stripped first. Then the span from the first '{' to the last
        // '}' is kept, so text the model writes before or after the object is ignored.
        val text = trim()
            .removePrefix("```json")
            .removePrefix("```JSON")
            .removePrefix("```")
            .removeSuffix("```")
            .trim()
        val start = text.indexOf('{')
        val end = text.lastIndexOf('}')
        if (start < 0 || end <= start) return null
        return text.substring(start, end + 1)
    }

    /**
     * Returns the text between the matching brackets, brackets excluded, or null when the key, its
     * '[' or the closing ']' is missing.
     */
    private fun String.extractJsonArrayBody(field: String): String? {
        val startIdx = indexOf("\"$field\"")
        if (startIdx < 0) return null
        val bracketStart = indexOf('[', startIdx)
        if (bracketStart < 0) return null
        var depth = 0
        var bracketEnd = -1
        for (i in bracketStart until length) {
            when (get(i)) {
                '[' -> depth++
                ']' -> {
                    depth--
                    if (depth == 0) {
                        bracketEnd = i
                        break
                    }
                }
            }
        }
        if (bracketEnd < 0) return null
        return substring(bracketStart + 1, bracketEnd)
    }

    private fun String.readJsonField(field: String): String? {
        // Matches the first "field": "…" pair anywhere in the text, nested objects included. Only
        // string values match, and escaped characters are allowed inside the quotes.
        val regex = Regex("\"$field\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"")
        return regex.find(this)?.groupValues?.get(1)?.unescapeJson()
    }

    private fun String.readJsonStringArray(field: String): List<String> {
        val startIdx = indexOf("\"$field\"")
        if (startIdx < 0) return emptyList()
        val bracketStart = indexOf('[', startIdx)
        if (bracketStart < 0) return emptyList()
        var depth = 0
        var bracketEnd = -1
        for (i in bracketStart until length) {
            when (get(i)) {
                '[' -> depth++
                ']' -> {
                    depth--
                    if (depth == 0) {
                        bracketEnd = i
                        break
                    }
                }
            }
        }
        if (bracketEnd < 0) return emptyList()
        val body = substring(bracketStart + 1, bracketEnd)
        // Only quoted elements inside the brackets are collected; blank strings are dropped after
        // unescaping.
        return Regex("\"((?:\\\\.|[^\"\\\\])*)\"")
            .findAll(body)
            .map { it.groupValues[1].unescapeJson() }
            .filter { it.isNotBlank() }
            .toList()
    }

    /**
     * Only these five escapes are converted; any other backslash sequence stays in the text as
     * written.
     */
    private fun String.unescapeJson(): String =
        replace("\\n", "\n")
            .replace("\\r", "\r")
            .replace("\\t", "\t")
            .replace("\\\"", "\"")
            .replace("\\\\", "\\")

    companion object {
        // Lists the keys and value rules the reader above expects; it asks the model to leave a
        // missing field as an empty string or empty array.
        private val SYSTEM_PROMPT = """
            你是编织图解信息抽取助手。根据整本图解的 OCR 文本，只输出一个 JSON 对象（不要 Markdown，不要解释）。
            按下列字段整理：
            {
              "designer": "设计师姓名或工作室名",
              "style": "款式，优先用：背心/短裤/短袖/开衫/套头衫/裙子/围巾/披肩/袜子/配饰/玩具/毯子/居家用品",
              "season": "春/夏/秋/冬/春秋/四季 之一",
              "colorFamilies": ["酒红","米白"],
              "yarns": [
                {
                  "role": "主色/配色等",
                  "brand": "品牌或纱线名",
                  "fiber": "成分及含量（若有）",
                  "weight": "粗细/支数，如 DK、light fingering（无则空）",
                  "quantity": "用量/重量（含各尺码括号用量若有）"
                }
              ],
              "sizes": [
                {"label":"XS","measure":"胸围","value":"86 cm"}
              ],
              "structurePoints": ["结构要点短句1","短句2"],
              "gaugeText": "密度与所用针号的简明描述",
              "stitchTags": ["下针","上针","罗纹"]
            }
            规则：
            1) 用线：品牌；有描述则加成分含量；写清用量。不要把棒针、记号扣写进 yarns。
            2) 尺寸：只保留公制（cm）；尺码用 XS/S/M/L/XL/XXL（原文 S/M/L 可保留）；每个「尺码×部位」一行；优先胸围/平铺胸宽、衣长、袖长。
            3) 织法结构：3～8 条短句要点。
            4) 密度和所用针号写入 gaugeText。
            5) 所用针法写入 stitchTags（中文名优先）。
            6) designer：封面/版权页的设计师、工作室或 Designed by；无则空。
            7) style：成衣/配饰类别；优先用给定中文预设，勿写长句。
            8) season：适合穿着/使用季节，只能填 春/夏/秋/冬/春秋/四季。
            9) colorFamilies：样衣或推荐配色的色系短名（中文，如米白、酒红、雾蓝）；无明确色则空数组。
            10) 缺失则空字符串/空数组。只输出 JSON。
        """.trimIndent()

        // Both helpers delegate to the companion functions of DeepSeekChatClient of the same
        // names.
        private fun jsonString(s: String) = DeepSeekChatClient.jsonString(s)

        private fun extractAssistantContent(responseJson: String) =
            DeepSeekChatClient.extractAssistantContent(responseJson)
    }
}
