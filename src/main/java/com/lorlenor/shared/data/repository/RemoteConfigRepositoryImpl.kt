/*
 * Keeps the current remote configuration and any block reason derived from it as observable state
 * flows, with the last downloaded JSON and its fetch time cached in the database's meta table.
 * Construction seeds both flows from that cache or from the bundled defaults. Callers then call
 * refresh, which downloads only when forced or when the cached copy is older than the TTL. On
 * success it writes the cache and then updates both flows. A failed fetch leaves the current state
 * in place.
 */
package com.lorlenor.shared.data.repository

import com.lorlenor.shared.data.db.LorlenorDatabase
import com.lorlenor.shared.domain.model.RemoteConfig
import com.lorlenor.shared.domain.model.RemoteConfigDefaults
import com.lorlenor.shared.domain.repository.RemoteConfigBlockReason
import com.lorlenor.shared.domain.repository.RemoteConfigRepository
import com.lorlenor.shared.domain.util.isAppVersionAtLeast
import com.lorlenor.shared.platform.currentTimeMillis

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

class RemoteConfigRepositoryImpl(
    private val db: LorlenorDatabase,
    private val httpClient: HttpClient,
    private val configUrl: String,
    private val appVersionName: String,
    private val cacheTtlMs: Long = DEFAULT_CACHE_TTL_MS
) : RemoteConfigRepository {

    /**
     * Unknown keys are ignored and lenient parsing is on, so extra fields sent by the server do
     * not make decoding fail and drop back to defaults.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    private val queries get() = db.metaQueries

    /**
     * Property initializers run in declaration order, so json must be declared above this line
     * because loadCachedOrDefault uses it here.
     */
    private val _config = MutableStateFlow(loadCachedOrDefault())
    override val config: StateFlow<RemoteConfig> = _config.asStateFlow()

    /**
     * Derived from _config.value, so it has to be initialized after _config.
     */
    private val _blockReason = MutableStateFlow(computeBlockReason(_config.value))
    override val blockReason: StateFlow<RemoteConfigBlockReason?> = _blockReason.asStateFlow()

    init {
        // 若缓存存在，立即应用（不联网）
        val cachedAt = queries.selectMeta(KEY_FETCHED_AT).executeAsOneOrNull()?.value_?.toLongOrNull()
        // Only when a fetch timestamp is stored are the cached config and its block reason loaded
        // again.
        if (cachedAt != null) {
            _config.value = loadCachedOrDefault()
            _blockReason.value = computeBlockReason(_config.value)
        }
    }

    override suspend fun refresh(force: Boolean) = withContext(Dispatchers.Default) {
        if (!force && !shouldFetch()) return@withContext
        val fetched = runCatching {
            // A non-null system property takes precedence over the constructor's configUrl.
            val body = httpClient.get(System.getProperty(CONFIG_URL_PROPERTY) ?: configUrl).bodyAsText()
            json.decodeFromString(RemoteConfig.serializer(), body)
        }.onFailure { if (it is CancellationException) throw it }.getOrNull()
        if (fetched != null) {
            persist(fetched)
            applyConfig(fetched)
        } else {
            // 远端失败：若无缓存，保留 bundled；若有缓存，已在 init 应用
            if (_config.value == RemoteConfigDefaults.bundled) {
                applyConfig(loadCachedOrDefault())
            }
        }
    }

    private fun shouldFetch(): Boolean {
        val cachedAt = queries.selectMeta(KEY_FETCHED_AT).executeAsOneOrNull()?.value_?.toLongOrNull()
            ?: return true
        // With the one-hour TTL, a fetch at 1,000,000 ms and a current time of 4,600,000 ms gives
        // a difference of 3,600,000, which is at least the TTL, so it fetches.
        return currentTimeMillis() - cachedAt >= cacheTtlMs
    }

    private fun loadCachedOrDefault(): RemoteConfig {
        // A missing row, a null value or whitespace-only text all give the bundled defaults, and
        // so does JSON that fails to decode.
        val raw = queries.selectMeta(KEY_JSON).executeAsOneOrNull()?.value_?.trim().orEmpty()
        if (raw.isBlank()) return RemoteConfigDefaults.bundled
        return runCatching {
            json.decodeFromString(RemoteConfig.serializer(), raw)
        }.getOrDefault(RemoteConfigDefaults.bundled)
    }

    private fun persist(config: RemoteConfig) {
        // The JSON is written before the timestamp, which is what shouldFetch and init read.
        queries.upsertMeta(KEY_JSON, json.encodeToString(RemoteConfig.serializer(), config))
        queries.upsertMeta(KEY_FETCHED_AT, currentTimeMillis().toString())
    }

    private fun applyConfig(config: RemoteConfig) {
        _config.value = config
        _blockReason.value = computeBlockReason(config)
    }

    private fun computeBlockReason(config: RemoteConfig): RemoteConfigBlockReason? {
        // Maintenance is checked first, so it wins over an outdated app version.
        if (config.maintenance.enabled) {
            val msg = config.maintenance.message.trim().ifBlank { "应用维护中，请稍后再试。" }
            return RemoteConfigBlockReason.Maintenance(msg)
        }
        if (!isAppVersionAtLeast(appVersionName, config.minSupportedAppVersion)) {
            return RemoteConfigBlockReason.UpdateRequired(
                config.minSupportedAppVersion,
                config.latestAppVersion
            )
        }
        return null
    }

    companion object {
        /**
         * 60 × 60 × 1000 = 3,600,000 ms, which is one hour.
         */
        const val DEFAULT_CACHE_TTL_MS: Long = 60 * 60 * 1000L
        /**
         * Row keys in the meta table for the cached JSON and its fetch time in epoch milliseconds.
         */
        const val KEY_JSON = "remote_config_json"
        const val KEY_FETCHED_AT = "remote_config_fetched_at"
        /** JVM system property that, when set, replaces the bootstrap config URL (e.g. the local app-server stand-in). */
        const val CONFIG_URL_PROPERTY = "lorlenor.configUrl"
    }
}
