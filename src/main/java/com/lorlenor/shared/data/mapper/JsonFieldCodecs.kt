package com.lorlenor.shared.data.mapper

import com.lorlenor.shared.domain.model.FiberPart
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.put

/** A JSON array of strings, as image_paths and similar columns store it; an empty list gives "[]". */
fun encodeJsonStringList(list: List<String>): String =
    JsonArray(list.map { JsonPrimitive(it) }).toString()

/** Null, blank or malformed text gives an empty list; non-string items are dropped. */
@JvmName("decodeJsonStringListOf")
fun decodeJsonStringList(raw: String?): List<String> {
    val array = parseArray(raw) ?: return emptyList()
    return array.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content }
}

fun String.decodeJsonStringList(): List<String> = decodeJsonStringList(this as String?)

/** yarn.fiber as stored: a JSON array of {"type","percent"}; no parts gives "". */
fun encodeFiberParts(parts: List<FiberPart>): String {
    if (parts.isEmpty()) return ""
    return buildJsonArray {
        parts.forEach { part ->
            add(buildJsonObject {
                put("type", part.type)
                put("percent", part.percent)
            })
        }
    }.toString()
}

/**
 * Reads yarn.fiber. Older rows hold plain text such as "羊毛 70%，棉 30%" or "美利奴": it is split on
 * commas, slashes and plus signs, and a number before "%" becomes the percent (0.0 when absent).
 */
fun decodeFiberParts(fiber: String): List<FiberPart> {
    val text = fiber.trim()
    if (text.isEmpty()) return emptyList()
    parseArray(text)?.let { array ->
        return array.mapNotNull { item ->
            val obj = item as? JsonObject ?: return@mapNotNull null
            val type = (obj["type"] as? JsonPrimitive)?.contentOrNull?.trim().orEmpty()
            val percent = (obj["percent"] as? JsonPrimitive)?.doubleOrNull ?: 0.0
            FiberPart(type, percent).takeIf { type.isNotEmpty() }
        }
    }
    return text.split(',', '，', '、', ';', '；', '/', '+')
        .mapNotNull { piece ->
            val match = percentRegex.find(piece)
            val type = (if (match != null) piece.removeRange(match.range) else piece).trim()
            if (type.isEmpty()) null else FiberPart(type, match?.groupValues?.get(1)?.toDoubleOrNull() ?: 0.0)
        }
}

/** "羊毛 70% / 棉 30%"; a part without a percent shows its type alone. */
fun formatFiberDisplay(fiber: String): String =
    decodeFiberParts(fiber).joinToString(" / ") { part ->
        if (part.percent > 0) "${part.type} ${formatPercent(part.percent)}%" else part.type
    }

/** The type of the part with the highest percent (the first on a tie), or "—" when there is none. */
fun primaryFiberLabel(fiber: String): String =
    decodeFiberParts(fiber).maxByOrNull { it.percent }?.type ?: "—"

private val percentRegex = Regex("""(\d+(?:\.\d+)?)\s*%""")

private val lenientJson = Json { isLenient = true }

private fun parseArray(raw: String?): JsonArray? {
    val text = raw?.trim()
    if (text.isNullOrEmpty() || !text.startsWith("[")) return null
    return runCatching { lenientJson.parseToJsonElement(text) as? JsonArray }.getOrNull()
}

private fun formatPercent(value: Double): String =
    if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()
