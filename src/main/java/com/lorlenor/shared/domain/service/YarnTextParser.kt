/*
 * Sends pasted yarn text to a chat client with a fixed system prompt and turns the reply into a
 * YarnTextParseResult by regex-based field extraction instead of a JSON library. parse checks the
 * input and the client first. parseResult then cuts the first-to-last brace span out of the reply
 * and reads each field with the companion's readString, readDouble and readBoolean helpers. Fiber
 * parts come from the body of the fiberParts array, split into flat objects. Wire strings for
 * weight, thickness, form and channel are mapped to domain enums or labels.
 */
package com.lorlenor.shared.domain.service

import com.lorlenor.shared.domain.model.FiberPart
import com.lorlenor.shared.domain.model.PurchaseChannel
import com.lorlenor.shared.domain.model.ThicknessMode
import com.lorlenor.shared.domain.model.YarnForm
import com.lorlenor.shared.domain.model.YarnWeight

/** 从杂糅商品描述 / 聊天记录里 LLM 结构化提取毛线入库字段。 */
class YarnTextParser(private val chatClient: DeepSeekChatClient) {

    /**
     * Input is trimmed and must be at least 4 characters. The enabled check comes before any chat
     * call, so a disabled client never receives the text. An exception thrown by parseResult
     * escapes through Result.map rather than becoming a failure.
     */
    suspend fun parse(rawText: String): Result<YarnTextParseResult> {
        val text = rawText.trim()
        if (text.length < 4) {
            return Result.failure(IllegalArgumentException("请粘贴更完整的毛线描述文字"))
        }
        if (!chatClient.isEnabled()) {
            return Result.failure(IllegalStateException("AI 助手暂时不可用"))
        }
        return chatClient.chat(SYSTEM_PROMPT, text).map { content ->
            parseResult(content)
        }
    }

    private fun parseResult(content: String): YarnTextParseResult {
        // A reply with no brace pair, such as plain prose, throws here.
        val json = extractJsonObject(content)
            ?: throw IllegalStateException("无法解析 JSON")

        val fiberParts = mutableListOf<FiberPart>()
        val partsBlock = extractJsonArrayBody(json, "fiberParts")
        if (partsBlock != null) {
            // Only flat objects match, so a part containing a nested brace is skipped. A part
            // without type is dropped and a missing percent becomes 0.0, e.g.
            // {"type":"wool","percent":80} yields FiberPart("wool", 80.0).
            Regex("\\{[^{}]*\\}").findAll(partsBlock).forEach { m ->
                val obj = m.value
                val type = readString(obj, "type") ?: return@forEach
                val percent = readDouble(obj, "percent") ?: 0.0
                if (type.isNotBlank()) fiberParts.add(FiberPart(type.trim(), percent))
            }
        }

        val weightWire = readString(json, "weight")
        val thicknessWire = readString(json, "thicknessMode")
        val formWire = readString(json, "yarnForm")
        val channelWire = readString(json, "purchaseChannel")

        // Thickness mode matches in any letter case, so "Nm" or "NM" gives Nm, and an unknown
        // value gives null. When normalizeLabel returns null, the purchase channel keeps the
        // trimmed raw text, so an unrecognized channel survives as free text.
        return YarnTextParseResult(
            name = readString(json, "name"),
            brand = readString(json, "brand"),
            colorName = readString(json, "colorName"),
            colorHex = readString(json, "colorHex"),
            thicknessMode = when (thicknessWire?.lowercase()) {
                "nm", "公支" -> ThicknessMode.Nm
                "weight", "粗细", "yarnweight" -> ThicknessMode.Weight
                else -> null
            },
            weight = weightWire?.let { mapWeightAlias(it) },
            nmValue = readDouble(json, "nmValue"),
            fiberSummary = readString(json, "fiberSummary"),
            fiberParts = fiberParts,
            price = readDouble(json, "price"),
            totalGrams = readDouble(json, "totalGrams"),
            gaugeStitches = readDouble(json, "gaugeStitches"),
            gaugeRows = readDouble(json, "gaugeRows"),
            gaugeNeedleMm = readDouble(json, "gaugeNeedleMm"),
            barcode = readString(json, "barcode"),
            notes = readString(json, "notes"),
            forSale = readBoolean(json, "forSale"),
            purchaseChannel = PurchaseChannel.normalizeLabel(channelWire)
                ?: channelWire?.trim()?.takeIf { it.isNotBlank() },
            storageLocation = readString(json, "storageLocation"),
            purchasedAtDate = readString(json, "purchasedAt"),
            yarnForm = YarnForm.fromLabelOrAlias(formWire),
        )
    }

    private fun mapWeightAlias(raw: String): YarnWeight? {
        val s = raw.trim().lowercase()
        // The first matching branch wins, so SuperBulky must be tested before the plain bulk
        // check. "Super Bulky" lowercases to "super bulky", misses every earlier branch and hits
        // the super-and-bulk test; moved below, it would become Bulky. Matching is by substring,
        // so "worst" covers "worsted".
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
        /**
         * The prompt asks the model for one bare JSON object whose keys match the ones read in
         * parseResult, so renaming a key here needs the same change there.
         */
        private const val SYSTEM_PROMPT = """你是毛线入库助手。用户会粘贴一段商品描述、购物笔记或聊天记录。请提取毛线入库字段，只输出一个 JSON（不要 Markdown）：
{
  "name": "线名",
  "brand": "品牌",
  "colorName": "颜色中文名",
  "colorHex": "#RRGGBB 可选",
  "thicknessMode": "Weight 或 Nm",
  "weight": "Lace/Fingering/Sport/DK/Worsted/Aran/Bulky/SuperBulky",
  "nmValue": 28,
  "fiberSummary": "成分简述",
  "fiberParts": [{"type":"美利奴羊毛","percent":80}],
  "price": 25.5,
  "totalGrams": 100,
  "gaugeStitches": 22,
  "gaugeRows": 30,
  "gaugeNeedleMm": 4.0,
  "barcode": "YARN-00001",
  "notes": "其它备注",
  "forSale": false,
  "purchaseChannel": "线下/直播/官网/二手",
  "storageLocation": "毛线架第一层",
  "purchasedAt": "2026-08-18",
  "yarnForm": "倒桶/圆筒/绞线/团线"
}
规则：
1) 文中没有的字段省略或写 null，不要编造。
2) price 为每 50g 的大致价格（元）；若文中是整团总价且能估算可折算，否则省略。
3) purchasedAt 用 yyyy-MM-dd；只有「今天/刚买」等相对说法时也尽量换成具体日期，不确定则省略。
4) yarnForm 只能是 倒桶、圆筒、绞线、团线 之一。
5) 只输出 JSON。"""

        private fun jsonString(s: String): String =
            buildString {
                append('"')
                s.forEach { c ->
                    when (c) {
                        '\\' -> append("\\\\")
                        '"' -> append("\\\"")
                        '\n' -> append("\\n")
                        '\r' -> append("\\r")
                        '\t' -> append("\\t")
                        else -> append(c)
                    }
                }
                append('"')
            }

        private fun extractAssistantContent(responseJson: String): String? {
            val m = Regex("\"content\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"").find(responseJson)
                ?: return null
            return unescape(m.groupValues[1])
        }

        /**
         * Strips Markdown code fences, then keeps everything from the first '{' to the last '}',
         * so text around the object is ignored; returns null when no such pair exists.
         */
        private fun extractJsonObject(content: String): String? {
            val trimmed = content.trim()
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

        private fun extractJsonArrayBody(json: String, key: String): String? {
            val startKey = json.indexOf("\"$key\"")
            if (startKey < 0) return null
            val bracket = json.indexOf('[', startKey)
            if (bracket < 0) return null
            // Counts bracket depth from the first '[' after the key and returns the text strictly
            // inside the matching ']'; brackets inside string values are counted too. Returns null
            // if the key or '[' is missing or the brackets never balance.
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

        private fun readString(obj: String, key: String): String? {
            // The first quoted value for the key anywhere in obj wins. A blank value or the
            // literal string "null" becomes null, and an unquoted JSON null does not match at all.
            val m = Regex("\"$key\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"").find(obj) ?: return null
            val value = unescape(m.groupValues[1])
            return value.takeIf { it.isNotBlank() && it != "null" }
        }

        private fun readDouble(obj: String, key: String): Double? {
            // Only bare numbers match, so 4.0 gives 4.0, while a quoted "25.5" does not match and
            // gives null.
            val m = Regex("\"$key\"\\s*:\\s*(-?\\d+(?:\\.\\d+)?)").find(obj) ?: return null
            return m.groupValues[1].toDoubleOrNull()
        }

        private fun readBoolean(obj: String, key: String): Boolean? {
            val m = Regex("\"$key\"\\s*:\\s*(true|false)", RegexOption.IGNORE_CASE).find(obj)
                ?: return null
            return m.groupValues[1].equals("true", ignoreCase = true)
        }

        private fun unescape(s: String): String =
            s.replace("\\n", "\n")
                .replace("\\r", "\r")
                .replace("\\t", "\t")
                .replace("\\\"", "\"")
                .replace("\\\\", "\\")
    }
}
