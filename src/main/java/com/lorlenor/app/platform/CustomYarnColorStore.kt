/*
 * Keeps user-defined yarn color swatches as one JSON array string in private SharedPreferences.
 * list parses the whole array on every call. add reads that list, drops any swatch with a matching
 * nameZh, appends the new one and writes the array back.
 */
package com.lorlenor.app.platform

import android.content.Context

import com.lorlenor.shared.domain.model.YarnColorSwatch

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

object CustomYarnColorStore : KoinComponent {

    private const val Prefs = "lorlenor_custom_colors"
    private const val KeyList = "swatches"

    fun list(): List<YarnColorSwatch> {
        val context = get<Context>()
        val raw = context
            .getSharedPreferences(Prefs, Context.MODE_PRIVATE)
            .getString(KeyList, "[]") ?: "[]"
        // Any parse error, including a single entry without nameZh or hex, turns the whole result
        // into an empty list. A missing familyOrder defaults to 99.
        return runCatching {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    add(
                        YarnColorSwatch(
                            nameZh = o.getString("nameZh"),
                            hex = o.getString("hex"),
                            familyOrder = o.optInt("familyOrder", 99),
                        ),
                    )
                }
            }
        }.getOrElse { emptyList() }
    }

    @Throws(JSONException::class)
    fun add(swatch: YarnColorSwatch) {
        // nameZh is matched case-insensitively, so adding "Red" replaces a stored "red" and moves
        // it to the end. If the stored JSON cannot be parsed, list() is empty and the write keeps
        // only the new swatch.
        val next = list().filterNot { it.nameZh.equals(swatch.nameZh, ignoreCase = true) } + swatch
        val arr = JSONArray()
        next.forEach { s ->
            arr.put(
                JSONObject()
                    .put("nameZh", s.nameZh)
                    .put("hex", s.hex)
                    .put("familyOrder", s.familyOrder),
            )
        }
        get<Context>()
            .getSharedPreferences(Prefs, Context.MODE_PRIVATE)
            .edit()
            .putString(KeyList, arr.toString())
            .apply()
    }
}
