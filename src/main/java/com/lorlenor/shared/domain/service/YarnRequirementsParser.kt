package com.lorlenor.shared.domain.service

import com.lorlenor.shared.domain.model.YarnLineRequirement
import com.lorlenor.shared.domain.model.YarnRequirements
import com.lorlenor.shared.domain.model.YarnWeight
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Reads and writes pattern.yarn_requirements_json:
 * {"weight","fiberKeywords":[…],"gramsApprox","colorHint","text","yarns":[{"name","quantity"}]}.
 */
object YarnRequirementsParser {

    /** Null, blank or malformed JSON gives empty requirements; unknown keys are ignored. */
    fun parse(json: String?): YarnRequirements {
        val obj = parseObject(json) ?: return YarnRequirements()
        return YarnRequirements(
            weight = obj.storedString("weight")?.takeIf { it.isNotBlank() }?.let { YarnWeight.fromStorage(it) },
            fiberKeywords = (obj["fiberKeywords"] as? JsonArray).orEmpty().mapNotNull { it.stringOrNull() },
            gramsApprox = (obj["gramsApprox"] as? JsonPrimitive)?.doubleOrNull,
            colorHint = obj.storedString("colorHint"),
            text = obj.storedString("text").orEmpty(),
            yarns = (obj["yarns"] as? JsonArray).orEmpty().mapNotNull { item ->
                val line = item as? JsonObject ?: return@mapNotNull null
                YarnLineRequirement(
                    name = line.storedString("name").orEmpty(),
                    quantity = line.storedString("quantity").orEmpty(),
                )
            },
        )
    }

    /** Empty requirements give null, so nothing is stored. */
    fun toJson(requirements: YarnRequirements): String? {
        if (requirements == YarnRequirements()) return null
        return buildJsonObject {
            requirements.weight?.let { put("weight", it.name) }
            putJsonArray("fiberKeywords") { requirements.fiberKeywords.forEach { add(JsonPrimitive(it)) } }
            requirements.gramsApprox?.let { put("gramsApprox", it) }
            requirements.colorHint?.let { put("colorHint", it) }
            put("text", requirements.text)
            putJsonArray("yarns") {
                requirements.yarns.forEach { line ->
                    add(buildJsonObject {
                        put("name", line.name)
                        put("quantity", line.quantity)
                    })
                }
            }
        }.toString()
    }
}

private val storedJson = Json { isLenient = true }

internal fun parseStoredJson(json: String?): JsonElement? {
    if (json.isNullOrBlank()) return null
    return runCatching { storedJson.parseToJsonElement(json) }.getOrNull()
}

private fun parseObject(json: String?): JsonObject? = parseStoredJson(json) as? JsonObject

private fun JsonElement.stringOrNull(): String? = (this as? JsonPrimitive)?.contentOrNull

internal fun JsonObject.storedString(key: String): String? = this[key]?.stringOrNull()
