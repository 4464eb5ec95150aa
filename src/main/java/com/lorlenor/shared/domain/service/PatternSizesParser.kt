/*
 * Converts between the stored sizes JSON text and `PatternSizeEntry` lists. `parse` and `toJson`
 * use the same three keys, so `toJson` output reads back as the same entries.
 */
package com.lorlenor.shared.domain.service

import com.lorlenor.shared.domain.model.PatternSizeEntry
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Reads pattern.sizes_json: [{"label","value","measure"}]. */
object PatternSizesParser {

    /** Null, blank or malformed JSON gives no sizes; entries without a label keep "". */
    fun parse(json: String?): List<PatternSizeEntry> {
        // Anything that is not a JSON array, such as an object, gives no sizes.
        val array = parseStoredJson(json) as? JsonArray ?: return emptyList()
        // Items that are not objects are dropped. Missing keys become "" rather than dropping the
        // entry.
        return array.mapNotNull { item ->
            val obj = item as? JsonObject ?: return@mapNotNull null
            PatternSizeEntry(
                label = obj.storedString("label").orEmpty(),
                value = obj.storedString("value").orEmpty(),
                measure = obj.storedString("measure").orEmpty(),
            )
        }
    }

    /** No sizes give null, so nothing is stored. */
    fun toJson(sizes: List<PatternSizeEntry>): String? {
        // An empty list gives null rather than "[]", so the column stays empty.
        if (sizes.isEmpty()) return null
        return JsonArray(sizes.map { entry ->
            buildJsonObject {
                // These keys must match the ones `parse` reads, or saved sizes would come back
                // blank.
                put("label", entry.label)
                put("value", entry.value)
                put("measure", entry.measure)
            }
        }).toString()
    }
}
