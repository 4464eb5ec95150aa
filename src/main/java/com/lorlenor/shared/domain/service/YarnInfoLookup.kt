/*
 * Asks a chat model for a yarn's fiber content, gauge, needle size and weight, then turns the
 * reply into a YarnWebHint. lookup trims and checks the inputs, confirms the client is enabled,
 * sends SYSTEM_PROMPT with a built user prompt and passes the returned content to parseHint.
 * Parsing scans the raw text with regexes and index searches rather than a JSON library, so each
 * field is read on its own and an absent field ends up null or empty.
 */
package com.lorlenor.shared.domain.service

import com.lorlenor.shared.domain.model.FiberPart
import com.lorlenor.shared.domain.model.YarnWeight

/**
 * 用 LLM 代查常见纱线规格（成分、密度、粗细、针号）。
 */
class YarnInfoLookup(
    private val chatClient: DeepSeekChatClient,
) {
    /**
     * Returns a failed Result without calling the model when either trimmed input is blank or the
     * client is disabled; the blank check runs first, so blank input reports the input error even
     * while the client is off.
     */
    suspend fun lookup(brand: String, name: String): Result<YarnWebHint> {
        val b = brand.trim()
        val n = name.trim()
        if (b.isBlank() || n.isBlank()) {
            return Result.failure(IllegalArgumentException("请先填写名称和品牌"))
        }
        if (!chatClient.isEnabled()) {
            return Result.failure(IllegalStateException("AI 助手暂时不可用"))
        }
        // A parse error thrown inside mapCatching becomes a failed Result rather than propagating
        // out of this call.
        return chatClient
            .chat(
                systemPrompt = SYSTEM_PROMPT,
                userPrompt = buildPrompt(b, n),
                temperature = 0.2,
            )
            .mapCatching { content -> parseHint(content) }
    }

    private fun buildPrompt(brand: String, name: String): String =
        "请查找纱线品牌「$brand」、线名「$name」的常见成分含量与标准密度（10cm 针数/行数、推荐针号）。只输出 JSON。"

    /**
     * Throws only when no brace pair is found, which lookup's mapCatching turns into a failure;
     * fiberSummary falls back to a "fiber" key.
     */
    private fun parseHint(content: String): YarnWebHint {
        val json = extractJsonObject(content) ?: error("无法解析 JSON")
        val fiberSummary = readString(json, "fiberSummary") ?: readString(json, "fiber")
        val fiberParts = mutableListOf<FiberPart>()
        val arr = extractJsonArrayBody(json, "fiberParts")
        if (arr != null) {
            // Matches only brace pairs with no braces inside, so each flat element is read alone;
            // an element without a type string is skipped, and a missing or quoted percent becomes
            // 0.0.
            Regex("""\{[^{}]*\}""").findAll(arr).forEach { m ->
                val obj = m.value
                val type = readString(obj, "type") ?: return@forEach
                val pct = readDouble(obj, "percent") ?: 0.0
                if (type.isNotBlank()) {
                    fiberParts.add(FiberPart(type = type.trim(), percent = pct))
                }
            }
        }
        var weightRaw = readString(json, "weight")
        // Weight text that matches no alias yields null instead of failing the parse.
        val weight = weightRaw?.let { mapWeightAlias(it) }
        val gaugeSt = readDouble(json, "gaugeStitches")
        val gaugeRw = readDouble(json, "gaugeRows")
        val needle = readDouble(json, "gaugeNeedleMm")
        val note = readString(json, "note")
        return YarnWebHint(
            fiberSummary = fiberSummary?.takeIf { it.isNotBlank() },
            fiberParts = fiberParts,
            gaugeStitches = gaugeSt,
            gaugeRows = gaugeRw,
            gaugeNeedleMm = needle,
            weight = weight,
            note = note,
        )
    }

    private fun mapWeightAlias(raw: String): YarnWeight? {
        val s = raw.trim().lowercase()
        // Substring checks run in order and the first match wins: "Super Bulky" lowercases to
        // "super bulky", passes the super-and-bulk test and becomes SuperBulky before the plain
        // bulk test can claim it.
        return when {
            s.contains("lace") || s.contains("蕾丝") -> YarnWeight.Lace
            s.contains("finger") || s.contains("sock") || s.contains("4ply") || s.contains("fingering") -> YarnWeight.Fingering
            s.contains("sport") -> YarnWeight.Sport
            s.contains("dk") || s.contains("double knit") -> YarnWeight.DK
            s.contains("worst") -> YarnWeight.Worsted
            s.contains("aran") -> YarnWeight.Aran
            s.contains("super") && s.contains("bulk") -> YarnWeight.SuperBulky
            s.contains("bulk") || s.contains("chunky") -> YarnWeight.Bulky
            else -> null
        }
    }

    companion object {
        private const val SYSTEM_PROMPT =
            """你是纱线资料助手。根据品牌与线名，结合公开常见规格，只输出一个 JSON（不要 Markdown）：
{
  "fiberSummary": "成分简述，如 美利奴羊毛80% 尼龙20%",
  "fiberParts": [{"type":"美利奴羊毛","percent":80},{"type":"尼龙","percent":20}],
  "gaugeStitches": 22,
  "gaugeRows": 30,
  "gaugeNeedleMm": 4.0,
  "weight": "DK",
  "note": "可选补充说明"
}
规则：
1) weight 用 Lace/Fingering/Sport/DK/Worsted/Aran/Bulky/SuperBulky 之一。
2) 密度为 10cm 标准；不确定则省略对应字段或写 null。
3) fiberParts 的 type 用中文常见名；percent 为数字。
4) 只输出 JSON。"""

        private fun jsonString(s: String): String =
            buildString {
                append('"')
                s.forEach { ch ->
                    when (ch) {
                        '\\' -> append("\\\\")
                        '"' -> append("\\\"")
                        '\n' -> append("\\n")
                        '\r' -> append("\\r")
                        '\t' -> append("\\t")
                        else -> append(ch)
                    }
                }
                append('"')
            }

        private fun extractAssistantContent(responseJson: String): String? {
            val m = Regex("""\"content\"\s*:\s*\"((?:\\.|[^\"\\])*)\"""").find(responseJson) ?: return null
            return unescape(m.groupValues[1])
        }

        /**
         * Drops a surrounding Markdown code fence, then keeps everything from the first '{' to the
         * last '}', so prose around the object is ignored; returns null when no such pair exists.
         */
        private fun extractJsonObject(content: String): String? {
            var trimmed = content.trim()
            trimmed = trimmed.removePrefix("```json").removePrefix("```JSON").removePrefix("```").removeSuffix("```").trim()
            val start = trimmed.indexOf('{')
            val end = trimmed.lastIndexOf('}')
            if (start < 0 || end <= start) return null
            return trimmed.substring(start, end + 1)
        }

        /**
         * Counts bracket depth from the first '[' after the key and returns the text between it
         * and its matching ']', so "fiberParts":[{"type":"x","percent":80}] gives the one object
         * text; returns null if the key or either bracket is missing.
         */
        private fun extractJsonArrayBody(json: String, key: String): String? {
            val startKey = json.indexOf("\"$key\"")
            if (startKey < 0) return null
            val bracket = json.indexOf('[', startKey)
            if (bracket < 0) return null
            var depth = 0
            var end = -1
            for (i in bracket until json.length) {
                when (json[i]) {
                    '[' -> depth++
                    ']' -> {
                        depth--
                        if (depth == 0) {
                            end = i
                            break
                        }
                    }
                }
            }
            if (end < 0) return null
            return json.substring(bracket + 1, end)
        }

        /**
         * Takes the first quoted value for the key anywhere in obj, nested objects included,
         * unescapes it, and treats blank text or the word null as absent.
         */
        private fun readString(obj: String, key: String): String? {
            val regex = Regex(""""$key"\s*:\s*"((?:\\.|[^"\\])*)"""")
            return regex.find(obj)?.groupValues?.get(1)?.let { unescape(it) }?.takeIf { it.isNotBlank() && it != "null" }
        }

        private fun readDouble(obj: String, key: String): Double? {
            // Matches only unquoted numbers: "gaugeNeedleMm": 4.0 gives 4.0, while a quoted "4.0"
            // or null gives null.
            val regex = Regex(""""$key"\s*:\s*(-?\d+(?:\.\d+)?)""")
            val v = regex.find(obj)?.groupValues?.get(1) ?: return null
            return v.toDoubleOrNull()
        }

        private fun unescape(s: String): String =
            s.replace("\\n", "\n").replace("\\r", "\r").replace("\\t", "\t").replace("\\\"", "\"").replace("\\\\", "\\")
    }
}
