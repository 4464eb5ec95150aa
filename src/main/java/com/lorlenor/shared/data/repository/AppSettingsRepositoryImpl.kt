/*
 * Reads and writes two string settings in the database's meta key-value table, each under its own
 * fixed key. Setters trim before upserting and getters trim after reading, so callers never see
 * surrounding whitespace.
 */
package com.lorlenor.shared.data.repository

import com.lorlenor.shared.data.db.LorlenorDatabase
import com.lorlenor.shared.domain.repository.AppSettingsRepository

class AppSettingsRepositoryImpl(
    private val db: LorlenorDatabase,
    private val defaultDeepSeekApiKey: String = "",
) : AppSettingsRepository {

    private val queries get() = db.metaQueries

    override fun getDeepSeekApiKey(): String {
        val stored = queries.selectMeta(KEY_DEEPSEEK).executeAsOneOrNull()?.value_?.trim().orEmpty()
        // A missing or blank stored key falls back to the trimmed constructor default, so storing
        // a blank key reverts reads to that default.
        return stored.ifBlank { defaultDeepSeekApiKey.trim() }
    }

    override fun setDeepSeekApiKey(key: String) {
        queries.upsertMeta(KEY_DEEPSEEK, key.trim())
    }

    override fun getYarnLibPassphrase(): String {
        return queries.selectMeta(KEY_YARNLIB).executeAsOneOrNull()?.value_?.trim().orEmpty()
    }

    override fun setYarnLibPassphrase(value: String) {
        queries.upsertMeta(KEY_YARNLIB, value.trim())
    }

    companion object {
        const val KEY_DEEPSEEK = "deepseek_api_key"
        const val KEY_YARNLIB = "yarnlib_passphrase"
    }
}
