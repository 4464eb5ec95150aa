/*
 * Asks a chat model which numbers and size letters in knitting-pattern OCR text belong to one
 * selected size, and turns its reply into page-indexed hits. parse checks its inputs and the
 * client, then builds a user prompt from the SizeHighlightContext. It sends that prompt with the
 * fixed system prompt at low temperature and hands the reply to parseModelJson. The companion
 * helpers read the reply without a JSON library: they cut out the outer object, find the
 * highlights array by bracket depth and pull fields out with regexes.
 */
package com.lorlenor.shared.domain.service

import kotlin.coroutines.cancellation.CancellationException

/**
 * Uses DeepSeek to pick size-variant numbers/letters from OCR text for the selected size.
 */
class DeepSeekSizeHighlightParser(
    private val chatClient: DeepSeekChatClient,
) {
    fun isEnabled(): Boolean = chatClient.isEnabled()

    suspend fun parse(
        ocrText: String,
        context: SizeHighlightContext,
    ): List<SizeHighlightHit>? {
        // Null here means no request was made, while an empty list means the model answered but
        // nothing usable came back.
        if (ocrText.isBlank()
            || context.sizeLabels.isEmpty()
            || context.selectedLabel.isBlank()
            || !chatClient.isEnabled()
        ) {
            return null
        }
        // Any exception from building the prompt, the chat call or parsing becomes null, but
        // CancellationException is rethrown so coroutine cancellation still propagates.
        return runCatching {
            val userPrompt = buildUserPrompt(ocrText.trim(), context)
            val content = chatClient.chat(
                systemPrompt = SYSTEM_PROMPT,
                userPrompt = userPrompt,
                temperature = 0.05,
            ).getOrThrow()
            parseModelJson(content)
        }.onFailure { if (it is CancellationException) throw it }.getOrNull()
    }

    private fun buildUserPrompt(ocrText: String, context: SizeHighlightContext): String = buildString {
        appendLine("任务：智能阅读下面的编织图解 OCR，只找出与「当前选中尺码」相关的差异化数字/尺码标记，并标注页码。")
        appendLine("这些结果将用于在 PDF 上按页反查原文坐标并高亮，因此 text 必须是 OCR 里真实出现的片段。")
        appendLine()
        // Labels keep their list order so the model can pick the selected size's position within
        // grouped values like 88/96/104.
        appendLine("尺码列表（从左到右/从小到大，供判断多码并列时取第几个）：${context.sizeLabels.joinToString(" / ")}")
        appendLine("当前选中尺码：${context.selectedLabel}")
        if (context.measuresForSelected.isNotEmpty()) {
            appendLine("该码在项目中已录入的成衣尺寸（仅供参考，以 OCR 原文为准）：")
            context.measuresForSelected.forEach { (name, value) ->
                appendLine("  - $name: $value")
            }
        }
        if (context.excludeValues.isNotEmpty()) {
            // Sorting gives the excluded values a fixed order in the prompt.
            appendLine("其他码的表尺寸数值（禁止出现在 highlights 里）：${context.excludeValues.sorted().joinToString(", ")}")
        }
        if (context.yarnHint.isNotBlank()) {
            appendLine("用线说明：${context.yarnHint}")
        }
        appendLine()
        // Pages are numbered from 1 in the prompt, and parseModelJson subtracts one to get
        // pageIndex.
        appendLine("OCR 全文如下。每一段以【第N页】开头，N 从 1 起，输出的 page 必须等于该 N：")
        appendLine()
        append(ocrText.trim())
    }

    private fun parseModelJson(content: String): List<SizeHighlightHit> {
        val json = extractJsonObject(content) ?: return emptyList()
        val arrayBody = extractJsonArrayBody(json, "highlights") ?: return emptyList()
        // The regex matches only spans without braces, so each array element must be a flat
        // object. An element without a numeric page, or with blank text, is dropped. For example,
        // page 5 gives pageIndex 4, and page 0 is clamped to 0.
        return Regex("""\{([^{}]*)\}""").findAll(arrayBody).mapNotNull { match ->
            val obj = "{" + match.groupValues[1] + "}"
            val page1 = readJsonInt(obj, "page") ?: return@mapNotNull null
            val text = readJsonString(obj, "text")?.trim().orEmpty()
            if (text.isBlank()) return@mapNotNull null
            SizeHighlightHit(
                pageIndex = (page1 - 1).coerceAtLeast(0),
                text = text,
                context = readJsonString(obj, "context").orEmpty().trim(),
            )
        }.toList()
    }

    companion object {
        private fun extractJsonObject(content: String): String? {
            val trimmed = content.trim()
                .removePrefix("```json")
                .removePrefix("```JSON")
                .removePrefix("```")
                .removeSuffix("```")
                .trim()
            // Taking everything from the first '{' to the last '}' tolerates prose around the
            // object; if no '}' follows the first '{', the result is null.
            val start = trimmed.indexOf('{')
            val end = trimmed.lastIndexOf('}')
            return if (start >= 0 && end > start) trimmed.substring(start, end + 1) else null
        }

        private fun extractJsonArrayBody(json: String, key: String): String? {
            val keyPos = json.indexOf("\"$key\"")
            if (keyPos < 0) return null
            // Depth counting finds the ']' that matches this '[' even when arrays are nested
            // inside it. The returned body excludes both brackets, and an unclosed array yields
            // null.
            val open = json.indexOf('[', keyPos)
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

        private fun readJsonString(json: String, key: String): String? {
            // The value group accepts any backslash escape, so an escaped quote does not end the
            // string; only the first occurrence of the key is read.
            val pattern = Regex("\"$key\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"")
            val match = pattern.find(json) ?: return null
            return unescape(match.groupValues[1])
        }

        private fun readJsonInt(json: String, key: String): Int? {
            // Only unsigned digit runs match, so a negative page gives null, and toIntOrNull
            // returns null for digits too large for Int.
            val pattern = Regex("\"$key\"\\s*:\\s*(\\d+)")
            return pattern.find(json)?.groupValues?.get(1)?.toIntOrNull()
        }

        private fun unescape(s: String) = Regex("""\\([nrt"\\])""").replace(s) {
            when (it.groupValues[1]) {
                "n" -> "\n"
                "r" -> "\r"
                "t" -> "\t"
                else -> it.groupValues[1]
            }
        }

        /**
         * The example object has the same highlights, page, text and context shape that
         * parseModelJson reads back.
         */
        private const val SYSTEM_PROMPT = """你是编织图解尺码解析器。输入是带【第N页】标记的全书 OCR；用户选定一个尺码（如 S）。
你的唯一产出是：该尺码相对其他尺码「会变化」的数字/尺码字母，以及它们所在页码。

只输出一个 JSON 对象（不要 Markdown，不要解释）：
{
  "highlights": [
    {"page": 2, "text": "S", "context": "尺码表头"},
    {"page": 2, "text": "102", "context": "胸围"},
    {"page": 2, "text": "32", "context": "腋下衣长"},
    {"page": 2, "text": "22", "context": "袖窿深"},
    {"page": 2, "text": "6", "context": "线材用量"},
    {"page": 5, "text": "33", "context": "后片长尾起针"},
    {"page": 5, "text": "11", "context": "重复行1-2共"},
    {"page": 5, "text": "77", "context": "共针数"}
  ]
}

硬性规则：
1) page = OCR 中【第N页】的 N（从 1 起）。同一数字若出现在多页，可各写一条。
2) text 必须是该页 OCR 原文中可直接找到的片段：尺码字母如 "S"；数字只写数字本身如 "102"、"33"、"6"。不要写单位、不要写括号整段。
3) context 用 2～12 字说明含义或邻近指令（如「胸围」「起针」「共针数」），供坐标消歧。
4) 必须尽量齐全覆盖：
   - 尺码表页：该码字母 + 该码各部位成衣尺寸 + 该码线材用量/团数
   - 编织说明页：凡随尺码变化的起针数、重复次数、共针数等
5) 多码并列写法只取当前码那一个，例如：
   - 88/96/104 或 88(96,104) 或 33（37、41、45）→ 若选 S 且 S 是第一档，取第一个数字
   - 切勿把括号/斜杠里其他码的数字、或 OCR 碎片（如单独的 9）写进 highlights
6) 禁止：其他尺码字母、其他码专属数字、所有码共用且不随尺码变的数字、编造 OCR 中不存在的值。
7) 不要重复同一页同一 text；找不到则 "highlights": []。

验收示例（选中 S、「破晓上衣」类图解）：
- 第2页应含：S、102、32、22、6（不要 91/20 等其他码列）
- 第5页应含：33、11、77（不要 9；不要漏 33）"""
    }
}
