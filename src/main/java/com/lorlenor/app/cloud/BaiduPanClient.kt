/*
 * Talks to Baidu Netdisk over HTTP. An out-of-band OAuth exchange turns a pasted redirect, page
 * text or code into tokens kept in the token store, and every later file call reads the access
 * token back from that store. Requests go through getJson, fileGet and filePost, which parse each
 * reply as a JSON object; entries and checked turn list replies into BaiduPanEntry values and
 * throw on a non-zero errno. Upload runs in a fixed order: precreate, then one superfile2 part per
 * 4 MB block, then create, all sharing the upload id from precreate. Downloads look up a dlink
 * through filemetas and fetch it with the token appended.
 */
package com.lorlenor.app.cloud

import com.lorlenor.shared.platform.AppFileStore
import com.lorlenor.shared.platform.currentTimeMillis
import io.ktor.client.HttpClient
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsBytes
import io.ktor.client.statement.bodyAsText
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.URLBuilder
import io.ktor.http.isSuccess
import io.ktor.http.parameters
import io.ktor.http.takeFrom
import java.io.File
import java.security.MessageDigest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.add
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull

/**
 * 百度网盘开放平台（OAuth + xpan 文件接口）。
 *
 * The app key, secret and hosts are settings: when [BaiduPanConfig] ships a blank key, the system
 * properties `lorlenor.baidu.appKey` / `lorlenor.baidu.secret` supply them, and
 * `lorlenor.baidu.baseUrl` sends every call to one address instead of the Baidu hosts.
 */
class BaiduPanClient(
    private val httpClient: HttpClient,
    config: BaiduPanConfig,
    private val tokenStore: BaiduPanTokenStore,
    private val fileStore: AppFileStore,
) {
    /**
     * A key or secret from the passed config wins; only a blank one is replaced by the system
     * property, and an unset property leaves it empty.
     */
    private val config: BaiduPanConfig = config.copy(
        appKey = config.appKey.ifBlank { System.getProperty("lorlenor.baidu.appKey").orEmpty() },
        secret = config.secret.ifBlank { System.getProperty("lorlenor.baidu.secret").orEmpty() },
    )
    /**
     * Trailing slashes are trimmed so the paths appended below, which start with '/', join without
     * a double slash; when this is set, all three hosts resolve to this one address.
     */
    private val baseUrl: String? = System.getProperty("lorlenor.baidu.baseUrl")?.trimEnd('/')
    private val oauthHost get() = baseUrl ?: "https://openapi.baidu.com"
    private val panHost get() = baseUrl ?: "https://pan.baidu.com"
    private val pcsHost get() = baseUrl ?: "https://d.pcs.baidu.com"
    private val json = Json { ignoreUnknownKeys = true }

    fun isConfigured(): Boolean = config.isConfigured

    fun currentTokens(): BaiduPanTokens? = tokenStore.load()

    /**
     * Logged in means stored tokens exist and isAccessValid accepts them; nothing here refreshes
     * an expired token.
     */
    fun isLoggedIn(): Boolean = currentTokens()?.isAccessValid() == true

    fun appsRootPath(): String = config.getAppsRootPath()

    fun authorizeUrl(): String {
        // require throws IllegalArgumentException when isConfigured is false; the redirect_uri
        // sent here is the same oob value the token exchange repeats.
        require(isConfigured()) { "未配置百度网盘 AppKey" }
        return URLBuilder().takeFrom("$oauthHost/oauth/2.0/authorize").apply {
            parameters.append("response_type", "code")
            parameters.append("client_id", config.appKey)
            parameters.append("redirect_uri", OOB)
            parameters.append("scope", BaiduPanConfig.Scope)
            parameters.append("display", "mobile")
        }.buildString()
    }

    /** Accepts a redirect URL, a scraped page text or the bare code; exchanges it for tokens. */
    suspend fun completeOAuthFromRedirect(urlOrCode: String): BaiduPanTokens {
        val text = urlOrCode.trim()
        val code = extractAuthCode(text)
            ?: text.takeIf { it.isNotBlank() && it.none(Char::isWhitespace) && "://" !in it }
            ?: error("未找到授权码")
        val tokenJson = getJson("$oauthHost/oauth/2.0/token") {
            append("grant_type", "authorization_code")
            append("code", code)
            append("client_id", config.appKey)
            append("client_secret", config.secret)
            append("redirect_uri", OOB)
        }
        // A reply without access_token is a failure, and its error_description, if present,
        // becomes the exception message.
        val access = tokenJson.str("access_token")
            ?: error(tokenJson.str("error_description") ?: "授权失败")
        // A missing or non-numeric expires_in becomes 0.
        val expiresIn = tokenJson["expires_in"]?.jsonPrimitive?.longOrNull ?: 0L
        // The user name is optional: a failing uinfo call or a blank name leaves it empty instead
        // of failing the login.
        val name = runCatching {
            getJson("$panHost/rest/2.0/xpan/nas") {
                append("method", "uinfo")
                append("access_token", access)
            }.str("baidu_name")
        }.getOrNull().orEmpty()
        // Expiry is now plus expires_in seconds, e.g. 2592000 s adds 2,592,000,000 ms; with no
        // expiry it is stored as 0, and what that means is left to isAccessValid.
        val tokens = BaiduPanTokens(
            accessToken = access,
            refreshToken = tokenJson.str("refresh_token").orEmpty(),
            expiresAtEpochMs = if (expiresIn > 0) currentTimeMillis() + expiresIn * 1000 else 0L,
            baiduName = name,
        )
        // The tokens are saved before returning, because every later call reads them from the
        // store through accessToken.
        tokenStore.save(tokens)
        return tokens
    }

    fun logout() = tokenStore.clear()

    /**
     * Lists at most 1000 entries of one folder, ordered by name; a non-zero errno throws through
     * checked.
     */
    suspend fun listDir(path: String): List<BaiduPanEntry> = entries(
        fileGet("list") {
            append("dir", path)
            append("order", "name")
            append("limit", "1000")
        },
    )

    /**
     * Goes through the same errno check and entry parsing as listDir.
     */
    suspend fun search(keyword: String, dir: String): List<BaiduPanEntry> = entries(
        fileGet("search") {
            append("key", keyword)
            append("dir", dir)
            append("recursion", "1")
        },
    )

    /**
     * Throws when filemetas reports an error, when no dlink comes back or when the file request
     * fails; the user agent is set on the file request itself.
     */
    suspend fun downloadTo(fsId: Long, destPath: String) {
        val metas = getJson("$panHost/rest/2.0/xpan/multimedia") {
            append("method", "filemetas")
            append("fsids", "[$fsId]")
            append("dlink", "1")
            append("access_token", accessToken())
        }.checked()
        val dlink = metas["list"]?.jsonArray?.firstOrNull()?.jsonObject?.str("dlink")
            ?: error("网盘文件不存在")
        // The token is added as one more query parameter, and the dlink keeps its own query.
        val url = URLBuilder().takeFrom(dlink).apply { parameters.append("access_token", accessToken()) }
        val response = httpClient.get(url.buildString()) { header(HttpHeaders.UserAgent, "pan.baidu.com") }
        require(response.status.isSuccess()) { "下载失败（${response.status.value}）" }
        // The whole body is held in memory before writing; parent folders are created first so a
        // new destination folder works.
        File(destPath).apply { parentFile?.mkdirs() }.writeBytes(response.bodyAsBytes())
    }

    /** Uploads a local file into the backups folder, in 4 MB blocks (precreate → superfile2 → create). */
    suspend fun upload(localPath: String, onProgress: (String) -> Unit): Boolean {
        val file = File(localPath)
        // A missing path or a directory returns false before any network call.
        if (!file.isFile) return false
        val remotePath = "${config.getBackupsDir()}/${file.name}"
        // Blocks are BLOCK bytes each, with a shorter last one; e.g. a 10 MB file gives blocks of
        // 4, 4 and 2 MB. An empty file still sends one empty block, so block_list is never empty.
        val blocks = file.readBytes().let { bytes ->
            if (bytes.isEmpty()) listOf(bytes) else (bytes.indices step BLOCK).map { bytes.copyOfRange(it, minOf(it + BLOCK, bytes.size)) }
        }
        // block_list is a JSON array of lower-case hex MD5s, one per block in order, and the same
        // string goes to both precreate and create.
        val md5s = buildJsonArray { blocks.forEach { add(md5(it)) } }.toString()
        onProgress("正在上传 ${file.name}…")
        val pre = filePost("precreate") {
            append("path", remotePath)
            append("size", file.length().toString())
            append("isdir", "0")
            append("autoinit", "1")
            append("rtype", "3")
            append("block_list", md5s)
        }
        // A reply without uploadid, such as an error reply, ends the upload with false.
        val uploadId = pre.str("uploadid") ?: return false
        // Parts are sent in order with partseq counting from 0; a failed part returns false at
        // once, and create is never called.
        blocks.forEachIndexed { seq, block ->
            val url = URLBuilder().takeFrom("$pcsHost/rest/2.0/pcs/superfile2").apply {
                parameters.append("method", "upload")
                parameters.append("access_token", accessToken())
                parameters.append("type", "tmpfile")
                parameters.append("path", remotePath)
                parameters.append("uploadid", uploadId)
                parameters.append("partseq", seq.toString())
            }.buildString()
            val part = httpClient.submitFormWithBinaryData(
                url,
                formData {
                    append("file", block, Headers.build {
                        append(HttpHeaders.ContentDisposition, "filename=\"${file.name}\"")
                    })
                },
            )
            if (!part.status.isSuccess()) return false
            onProgress("已上传 ${seq + 1}/${blocks.size}")
        }
        val created = filePost("create") {
            append("path", remotePath)
            append("size", file.length().toString())
            append("isdir", "0")
            append("rtype", "3")
            append("uploadid", uploadId)
            append("block_list", md5s)
        }
        // Success is judged only by an fs_id in the create reply.
        return created["fs_id"] != null
    }

    /** Backup zips in the backups folder, newest name first; an absent folder has none. */
    suspend fun listBackups(): List<BaiduPanEntry> {
        val listed = fileGet("list") {
            append("dir", config.getBackupsDir())
            append("limit", "1000")
        }
        // The not-found errno has to be checked before entries, because the checked call inside it
        // would otherwise throw on it.
        if (listed.int("errno") == ERRNO_NOT_FOUND) return emptyList()
        return entries(listed)
            .filter { !it.isDir && it.name.endsWith(".zip", ignoreCase = true) }
            .sortedWith(BaiduPanEntryNameComparator())
    }

    suspend fun download(remotePath: String, localPath: String, onProgress: (String) -> Unit): Boolean {
        // The parent of /a/b.zip is /a; /b.zip yields a blank parent, which becomes "/".
        val parent = remotePath.substringBeforeLast('/').ifBlank { "/" }
        // The file has to be among the first 1000 entries of its folder and match the path
        // exactly; otherwise this returns false without downloading.
        val entry = listDir(parent).firstOrNull { it.path == remotePath && !it.isDir } ?: return false
        onProgress("正在下载 ${entry.name}…")
        downloadTo(entry.fsId, localPath)
        // A zero-length file on disk counts as failure.
        return File(localPath).length() > 0L
    }

    /**
     * Throws IllegalStateException when no tokens are stored; expiry is not checked here.
     */
    private fun accessToken(): String = currentTokens()?.accessToken ?: error("请先登录百度网盘")

    /**
     * The method and token go in the URL query and the fields in a form-encoded body. The reply
     * gets no errno check, so callers read fields such as uploadid or fs_id themselves.
     */
    private suspend fun filePost(method: String, fields: io.ktor.http.ParametersBuilder.() -> Unit): JsonObject {
        val url = "$panHost/rest/2.0/xpan/file?method=$method&access_token=${accessToken()}"
        val response = httpClient.submitForm(url, parameters { fields() })
        return json.parseToJsonElement(response.bodyAsText()).jsonObject
    }

    /**
     * The caller's query is appended after method and access_token.
     */
    private suspend fun fileGet(method: String, query: io.ktor.http.ParametersBuilder.() -> Unit): JsonObject =
        getJson("$panHost/rest/2.0/xpan/file") {
            append("method", method)
            append("access_token", accessToken())
            query()
        }

    /**
     * URLBuilder encodes the query values; a reply that is not a JSON object throws.
     */
    private suspend fun getJson(url: String, query: io.ktor.http.ParametersBuilder.() -> Unit): JsonObject {
        val full = URLBuilder().takeFrom(url).apply { parameters.query() }.buildString()
        return json.parseToJsonElement(httpClient.get(full).bodyAsText()).jsonObject
    }

    /**
     * A missing or non-integer errno passes as success; any other non-zero value throws
     * IllegalArgumentException.
     */
    private fun JsonObject.checked(): JsonObject {
        val errno = int("errno")
        require(errno == null || errno == 0) { "百度网盘错误（errno=$errno）" }
        return this
    }

    /**
     * A missing list gives an empty result, size defaults to 0, and isDir is true only for isdir
     * 1.
     */
    private fun entries(obj: JsonObject): List<BaiduPanEntry> =
        (obj.checked()["list"] as? JsonArray).orEmpty().map { e ->
            val o = e.jsonObject
            BaiduPanEntry(
                fsId = o["fs_id"]!!.jsonPrimitive.long,
                path = o.str("path").orEmpty(),
                name = o.str("server_filename").orEmpty(),
                size = o["size"]?.jsonPrimitive?.longOrNull ?: 0L,
                isDir = o["isdir"]?.jsonPrimitive?.int == 1,
            )
        }

    /**
     * Blank strings read as null, so callers can chain ?: fallbacks.
     */
    private fun JsonObject.str(key: String): String? = this[key]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() }
    private fun JsonObject.int(key: String): Int? = this[key]?.jsonPrimitive?.intOrNull

    companion object {
        private const val OOB = "oob"
        private const val BLOCK = 4 * 1024 * 1024
        private const val ERRNO_NOT_FOUND = -9
        /**
         * The code must follow ?, & or #, so a key such as auth_code= does not match.
         */
        private val CodeInUrl = Regex("""[?&#]code=([A-Za-z0-9_\-]+)""")
        /**
         * Case-insensitive: a label, then ':', '：' or '=', then at least 8 code characters; e.g.
         * "Code: abcd1234" yields abcd1234.
         */
        private val CodeInText = Regex("""(?:授权码|code)\s*[:：=]\s*([A-Za-z0-9_\-]{8,})""", RegexOption.IGNORE_CASE)

        private fun md5(bytes: ByteArray): String =
            MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

        /** The auth code in a redirect URL, or shown on the OOB success page's title or text. */
        fun extractAuthCode(text: String): String? =
            (CodeInUrl.find(text) ?: CodeInText.find(text))?.groupValues?.get(1)

        /**
         * Compares as a case-insensitive prefix against the configured redirect URI.
         */
        fun isHttpsOAuthCallback(url: String): Boolean =
            url.startsWith(BaiduPanConfig.DefaultRedirectUri, ignoreCase = true)

        fun hasOAuthCredentialInUrl(url: String): Boolean = CodeInUrl.containsMatchIn(url)

        fun isOobSuccessPage(url: String): Boolean = url.contains("/oauth/2.0/login_success", ignoreCase = true)
    }
}
