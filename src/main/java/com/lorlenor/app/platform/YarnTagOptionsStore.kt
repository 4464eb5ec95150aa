/*
 * Keeps two user-editable tag lists, storage locations and purchase channels, as JSON string
 * arrays in private SharedPreferences reached through the Context from Koin. Every change reads
 * the current list, edits it in memory and saves it through writeList. The channel list is seeded
 * once with PurchaseChannel.defaultLabels before any channel read or change.
 */
package com.lorlenor.app.platform

import android.content.Context
import android.content.SharedPreferences
import com.lorlenor.shared.domain.model.PurchaseChannel
import org.json.JSONArray
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/**
 * 毛线标签（存放位置 / 购买渠道）的候选库。
 *
 * - 数据落在本机 SharedPreferences（JSON 数组）。
 * - 首次默认种子：渠道启用 [PurchaseChannel] 的出厂预设。
 */
object YarnTagOptionsStore : KoinComponent {

    private const val Prefs = "lorlenor_yarn_tag_options"
    private const val KeyLocations = "locations"
    private const val KeyChannels = "channels"
    private const val KeyChannelsSeeded = "channels_seeded"

    private fun prefs(): SharedPreferences = get<Context>().getSharedPreferences(Prefs, Context.MODE_PRIVATE)

    private fun readList(key: String): List<String> {
        val raw = prefs().getString(key, "[]") ?: "[]"
        // A missing key reads as "[]", and JSON that fails to parse gives an empty list instead of
        // throwing.
        return runCatching {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    // Entries are trimmed and blank ones dropped, so stored whitespace never
                    // reaches callers.
                    val s = arr.optString(i).trim()
                    if (s.isNotBlank()) add(s)
                }
            }
        }.getOrDefault(emptyList())
    }

    /** 按忽略大小写去重后写入 */
    private fun writeList(key: String, values: List<String>) {
        val arr = JSONArray()
        // The first spelling wins, e.g. ["Shelf", "shelf", "Box"] is stored as ["Shelf", "Box"];
        // apply() saves asynchronously.
        values.distinctBy { it.lowercase() }.forEach { arr.put(it) }
        prefs().edit().putString(key, arr.toString()).apply()
    }

    fun listLocations(): List<String> = readList(KeyLocations)

    fun listChannels(): List<String> {
        ensureChannelsSeeded()
        return readList(KeyChannels)
    }

    private fun ensureChannelsSeeded() {
        val p = prefs()
        // The flag makes seeding one-time, so a user who removes every channel keeps an empty
        // list.
        if (p.getBoolean(KeyChannelsSeeded, false)) return
        // Channels already stored before the flag existed are kept rather than overwritten by
        // defaults.
        if (readList(KeyChannels).isEmpty()) {
            writeList(KeyChannels, com.lorlenor.shared.domain.model.PurchaseChannel.defaultLabels)
        }
        p.edit().putBoolean(KeyChannelsSeeded, true).apply()
    }

    fun addLocation(name: String) {
        val n = name.trim()
        if (n.isBlank()) return
        // Adding a name that differs only in case from an existing one changes nothing, because
        // the older entry wins in writeList.
        writeList(KeyLocations, listLocations() + n)
    }

    fun renameLocation(from: String, to: String) {
        val t = to.trim()
        if (t.isBlank()) return
        // Renaming onto an existing name merges both into one entry; an unknown "from" leaves the
        // list unchanged.
        val next = listLocations().map { if (it.equals(from, ignoreCase = true)) t else it }
        writeList(KeyLocations, next)
    }

    fun removeLocation(name: String) {
        val next = listLocations().filterNot { it.equals(name, ignoreCase = true) }
        writeList(KeyLocations, next)
    }

    fun addChannel(name: String) {
        ensureChannelsSeeded()
        val n = name.trim()
        if (n.isBlank()) return
        writeList(KeyChannels, listChannels() + n)
    }

    fun renameChannel(from: String, to: String) {
        ensureChannelsSeeded()
        val t = to.trim()
        if (t.isBlank()) return
        val next = listChannels().map { if (it.equals(from, ignoreCase = true)) t else it }
        writeList(KeyChannels, next)
    }

    fun removeChannel(name: String) {
        ensureChannelsSeeded()
        val next = listChannels().filterNot { it.equals(name, ignoreCase = true) }
        writeList(KeyChannels, next)
    }
}
