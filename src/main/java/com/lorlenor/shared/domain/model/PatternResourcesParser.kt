/*
 * Converts pattern resource lists to and from a JSON array string using a fixed-shape regex
 * instead of a JSON library, and pulls http/https links out of OCR text. toJson writes keys in the
 * order title, url, kind, which is the only order parse's regex accepts. Both fill a blank kind
 * from guessKind.
 */
package com.lorlenor.shared.domain.model

import java.util.Locale

/**
 * 逐字解析图纸资源 JSON；条目无 `kind` 或为空时按 URL 推断 `video`/`link`。
 */
object PatternResourcesParser {
    private fun escape(s: String) = s.replace("\\", "\\\\").replace("\"", "\\\"")

    private fun unescape(s: String) = s.replace("\\\"", "\"").replace("\\\\", "\\")

    fun parse(json: String?): List<PatternResource> {
        // A null or blank input yields an empty list.
        if (json.isNullOrBlank()) return emptyList()
        val regex = Regex(
            """\{"title"\s*:\s*"((?:\\.|[^"\\])*)"\s*,\s*"url"\s*:\s*"((?:\\.|[^"\\])*)"(?:\s*,\s*"kind"\s*:\s*"((?:\\.|[^"\\])*)")?\}""",
        )
        return regex.findAll(json).map { m ->
            val title = unescape(m.groupValues[1])
            val url = unescape(m.groupValues[2])
            // When the optional kind group does not match, groupValues holds an empty string, so
            // the kind falls back to guessKind.
            val rawKind = unescape(m.groupValues[3])
            val kind = if (rawKind.isBlank()) guessKind(url) else rawKind
            PatternResource(title = title, url = url, kind = kind)
        }.toList()
    }

    fun toJson(items: List<PatternResource>): String? {
        val clean = items.filter { !it.isBlank() }
        // When no items remain after filtering, this returns null rather than "[]".
        if (clean.isEmpty()) return null
        return clean.joinToString(prefix = "[", postfix = "]", separator = ",") {
            val k = it.kind.ifBlank { guessKind(it.url) }
            "{\"title\":\"${escape(it.title)}\",\"url\":\"${escape(it.url)}\",\"kind\":\"${escape(k)}\"}"
        }
    }

    fun guessKind(url: String): String {
        val u = url.lowercase(Locale.ROOT)
        val isVideo = u.contains("bilibili.com") ||
            u.contains("youtu") ||
            u.contains("youku.com") ||
            u.contains("xiaohongshu.com") ||
            u.contains("xhslink.com") ||
            u.contains("v.qq.com") ||
            u.contains("iqiyi.com")
        return if (isVideo) "video" else "link"
    }

    fun extractFromOcrText(text: String): List<PatternResource> {
        if (text.isBlank()) return emptyList()
        // A match ends at whitespace, a closing bracket (ASCII or full-width) or a quote.
        val urlRegex = Regex("https?://[^\\s）)\\]】\"']+", RegexOption.IGNORE_CASE)
        return urlRegex.findAll(text)
            .map { match ->
                val url = match.value.trimEnd('.', ',', ';', '。', '，')
                PatternResource(
                    title = url.removePrefix("https://").removePrefix("http://").substringBefore('/'),
                    url = url,
                    kind = guessKind(url),
                )
            }
            .distinctBy { it.url.lowercase(Locale.ROOT) }
            .toList()
    }

    /** 返回去除首尾空白的链接；各视频站点目前均原样返回。 */
    fun watchUrl(url: String): String {
        val u = url.trim()
        return when {
            u.lowercase(Locale.ROOT).contains("bilibili.com") -> u
            u.lowercase(Locale.ROOT).contains("youtube.com") -> u
            u.lowercase(Locale.ROOT).contains("youtu.be") -> u
            u.lowercase(Locale.ROOT).contains("youku.com") -> u
            else -> u
        }
    }
}
