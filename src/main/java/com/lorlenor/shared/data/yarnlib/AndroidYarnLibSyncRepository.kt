/*
 * Keeps the locally installed yarn library bundle in step with a remote manifest. syncIfNeeded
 * reads the current remote config, compares the stored version and SHA-256 from the meta table
 * with the manifest, and, when an update is due, downloads the bundle, checks it, unpacks it with
 * YarnLibZipInstaller and reloads the catalog. The stored version and hash are written only after
 * the install and the reload succeed, so a failed run leaves them as they were and the next run
 * tries again. Progress and results go out through a StateFlow whose syncing flag also blocks
 * overlapping runs.
 */
package com.lorlenor.shared.data.yarnlib

import com.lorlenor.shared.data.db.MetaQueries
import com.lorlenor.shared.data.db.LorlenorDatabase
import com.lorlenor.shared.domain.model.YarnLibManifest
import com.lorlenor.shared.domain.repository.RemoteConfigRepository
import com.lorlenor.shared.domain.repository.YarnLibSyncRepository
import com.lorlenor.shared.domain.repository.YarnLibSyncState
import com.lorlenor.shared.domain.yarnlib.YarnLibCatalog
import com.lorlenor.shared.platform.AppFileStore
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsBytes
import io.ktor.client.statement.bodyAsText
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

class AndroidYarnLibSyncRepository(
    private val db: LorlenorDatabase,
    private val httpClient: HttpClient,
    private val remoteConfig: RemoteConfigRepository,
    private val catalog: YarnLibCatalog,
    private val fileStore: AppFileStore,
) : YarnLibSyncRepository {

    private val queries: MetaQueries get() = db.metaQueries
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }
    /**
     * The initial state reads the database in the constructor, so the database must be open before
     * this object is built.
     */
    private val _state = MutableStateFlow(readState())
    override val state: StateFlow<YarnLibSyncState> = _state.asStateFlow()

    override suspend fun syncIfNeeded(force: Boolean) = withContext(Dispatchers.IO) {
        // getAndUpdate is atomic, so only one caller can switch syncing from false to true. A
        // second caller sees previous.syncing as true and returns without touching the state.
        val previous = _state.getAndUpdate { if (it.syncing) it else it.copy(syncing = true, lastMessage = null) }
        if (previous.syncing) return@withContext
        try {
            val config = remoteConfig.config.value
            val localVersion = readLocalVersion()
            val manifest = fetchManifest(config.apiBaseUrl, config.endpoints.yarnlibManifest)
            // The earlier remoteVersion is kept, because only localVersion and the message are
            // replaced.
            if (manifest == null) {
                _state.value = _state.value.copy(
                    syncing = false,
                    localVersion = localVersion,
                    lastMessage = "基础库清单暂不可用",
                )
                return@withContext
            }
            val remoteVersion = manifest.version
            val remoteSha = manifest.sha256?.trim() ?: ""
            val localSha = readLocalSha256()
            // This is true only when the manifest gives a hash. If it gives none, this check never
            // asks for a download, and case is ignored, so "AB12" matches "ab12".
            val bundleChanged = remoteSha.isNotEmpty() && !remoteSha.equals(localSha, ignoreCase = true)
            // For example, with forceUpdateBelow at 3 and a local version of 2, the bundle is
            // fetched even when the remote version is also 2.
            val mustUpdate = localVersion < config.yarnlib.forceUpdateBelow
            val needSync = force || mustUpdate || localVersion < remoteVersion || bundleChanged
            if (!needSync) {
                _state.value = YarnLibSyncState(
                    localVersion = localVersion,
                    remoteVersion = remoteVersion,
                    syncing = false,
                    lastMessage = null,
                )
                return@withContext
            }

            val bundleUrl = resolveUrl(config.apiBaseUrl, manifest.bundleUrl)
            // The archive is written into the parent of the install directory, outside the tree
            // that the installer fills. A missing parent throws, and the catch below handles it.
            val cacheDir = File(fileStore.yarnlibDir()).parentFile ?: error("无缓存目录")
            val bundleFile = File(cacheDir, "yarnlib-remote-bundle.zip")
            downloadBundle(bundleUrl, bundleFile, manifest)
            val count = YarnLibZipInstaller.install(bundleFile, File(fileStore.yarnlibDir()))
            // An archive that installs nothing counts as a failure before the catalog reload and
            // before anything is saved.
            if (count <= 0) throw IllegalArgumentException("基础库包为空")
            catalog.reload()
            persistLocalVersion(remoteVersion)
            if (remoteSha.isNotEmpty()) persistLocalSha256(remoteSha)
            val catalogStatus = catalog.status()
            _state.value = YarnLibSyncState(
                localVersion = remoteVersion,
                remoteVersion = remoteVersion,
                syncing = false,
                lastMessage = "基础库已更新：${catalogStatus.vendorCount} 家厂商，${catalogStatus.productCount} 款产品",
            )
        } catch (e: Exception) {
            // On any failure the version and hash fields are kept, and the exception message is
            // shown when it has one.
            _state.value = _state.value.copy(
                syncing = false,
                lastMessage = e.message ?: "基础库同步失败",
            )
        }
    }

    private fun readState(): YarnLibSyncState =
        YarnLibSyncState(localVersion = readLocalVersion())

    /**
     * With no row, or with a value that is not a number, the result is 0, so any positive remote
     * version sets off a first sync.
     */
    private fun readLocalVersion(): Int =
        queries.selectMeta(KEY_LOCAL_VERSION).executeAsOneOrNull()?.value_?.toIntOrNull() ?: 0

    private fun persistLocalVersion(version: Int) {
        queries.upsertMeta(KEY_LOCAL_VERSION, version.toString())
    }

    /**
     * With no stored hash the result is empty, so any non-empty remote hash counts as changed.
     */
    private fun readLocalSha256(): String =
        queries.selectMeta(KEY_LOCAL_SHA256).executeAsOneOrNull()?.value_ ?: ""

    private fun persistLocalSha256(sha256: String) {
        queries.upsertMeta(KEY_LOCAL_SHA256, sha256)
    }

    // Any network or parse failure yields null.
    private suspend fun fetchManifest(apiBaseUrl: String, manifestPath: String): YarnLibManifest? {
        return runCatching {
            val url = resolveUrl(apiBaseUrl, manifestPath)
            val text = httpClient.get(url).bodyAsText()
            json.decodeFromString(YarnLibManifest.serializer(), text)
        }.getOrNull()
    }

    private suspend fun downloadBundle(url: String, dest: File, manifest: YarnLibManifest) {
        val response = httpClient.get(url)
        val bytes = response.bodyAsBytes()
        val expectedBytes = manifest.bytes
        // The size check is skipped when the manifest leaves out bytes or gives zero or less.
        if (expectedBytes != null && expectedBytes > 0L && bytes.size.toLong() != expectedBytes) {
            throw IllegalStateException("基础库包大小校验失败")
        }
        val expected = manifest.sha256?.trim() ?: ""
        if (expected.isNotEmpty()) {
            // This produces lowercase hex, two digits per byte, 64 characters in all. Case is
            // ignored when it is compared with the manifest value.
            val actual = sha256Hex(bytes)
            if (!actual.equals(expected, ignoreCase = true)) {
                throw IllegalStateException("基础库包校验失败")
            }
        }
        // The whole body is held in memory, and the file is written only after both checks pass.
        dest.parentFile?.mkdirs()
        dest.writeBytes(bytes)
    }

    private fun resolveUrl(apiBaseUrl: String, path: String): String {
        val trimmed = path.trim()
        return if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            trimmed
        } else {
            apiBaseUrl.trim().trimEnd('/') + if (trimmed.startsWith("/")) trimmed else "/$trimmed"
        }
    }

    private fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    companion object {
        const val KEY_LOCAL_VERSION = "yarnlib_local_version"
        const val KEY_LOCAL_SHA256 = "yarnlib_local_sha256"
    }
}
