/*
 * STAND-IN for the Baidu Pan open platform (OAuth + xpan file API), which can't be had here.
 * Runs on localhost only. The sign-in part is plain: /oauth/2.0/authorize hands out a fresh code,
 * /oauth/2.0/token issues a token for whatever code it is given. The file part does real work on
 * one local folder (the drive's "/"): list, search by name, filemetas + download, and the
 * precreate / superfile2 / create upload. Point the app at it with the system properties
 * lorlenor.baidu.baseUrl=http://127.0.0.1:<port>, lorlenor.baidu.appKey and lorlenor.baidu.secret
 * (any non-blank values). Start (from the project root): mvn -B -q -o compile exec:java
 * -Dexec.mainClass=com.lorlenor.stubs.BaiduPanStandInServerKt [-Dbaidupan.drive=DIR] [-Dbaidupan.port=8765]
 */
package com.lorlenor.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class BaiduPanStandInServer(private val root: File, port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    private val ids = ConcurrentHashMap<String, Long>()
    private val nextId = AtomicLong(1000)
    private val parts = ConcurrentHashMap<String, ConcurrentHashMap<Int, ByteArray>>()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        root.mkdirs()
        server.createContext("/") { ex -> runCatching { handle(ex) }.onFailure { reply(ex, 500, """{"errno":2}""") } }
    }

    fun start(): BaiduPanStandInServer = apply { server.start() }
    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val q = params(ex.requestURI.rawQuery)
        val body = ex.requestBody.readBytes()
        val form = if (ex.requestHeaders.getFirst("Content-Type").orEmpty().startsWith("application/x-www-form-urlencoded")) {
            params(String(body))
        } else emptyMap()
        val p = q + form
        when (ex.requestURI.path) {
            "/oauth/2.0/authorize" -> {
                ex.responseHeaders.add("Location", "$baseUrl/oauth/2.0/login_success?code=${UUID.randomUUID().toString().replace("-", "")}")
                reply(ex, 302, "")
            }
            "/oauth/2.0/login_success" -> reply(ex, 200, "<html><head><title>授权码：${p["code"].orEmpty()}</title></head></html>", "text/html; charset=utf-8")
            "/oauth/2.0/token" -> {
                // Any non-blank code is accepted and grant_type is never read, so a refresh
                // request, which carries refresh_token and no code, gets 400 invalid_grant here;
                // an OAuth 2.0 server exchanges a valid refresh token for a new access token.
                if (p["code"].isNullOrBlank()) return reply(ex, 400, """{"error":"invalid_grant","error_description":"code missing"}""")
                val token = "standin-" + UUID.randomUUID()
                tokens += token
                reply(ex, 200, """{"access_token":"$token","refresh_token":"r-$token","expires_in":2592000}""")
            }
            else -> {
                // Issued tokens stay in memory until the server stops and never expire here,
                // although the token reply states expires_in; on an OAuth 2.0 platform an access
                // token stops working once that time has passed.
                if (p["access_token"] !in tokens) return reply(ex, 200, """{"errno":-6}""")
                files(ex, p, body)
            }
        }
    }

    private fun files(ex: HttpExchange, p: Map<String, String>, body: ByteArray) {
        val path = ex.requestURI.path
        when (if (path == "/file/download") path else path + "?" + p["method"]) {
            "/rest/2.0/xpan/nas?uinfo" -> reply(ex, 200, """{"errno":0,"baidu_name":"standin_user"}""")
            "/rest/2.0/xpan/file?list" -> {
                val dir = local(p["dir"] ?: "/")
                if (!dir.isDirectory) return reply(ex, 200, """{"errno":-9}""")
                reply(ex, 200, listJson(dir.listFiles().orEmpty().sortedBy { it.name }))
            }
            "/rest/2.0/xpan/file?search" -> {
                val key = p["key"].orEmpty()
                val found = local(p["dir"] ?: "/").walkTopDown().drop(1)
                    .filter { it.name.contains(key, ignoreCase = true) }.toList()
                reply(ex, 200, listJson(found))
            }
            "/rest/2.0/xpan/multimedia?filemetas" -> {
                val wanted = p["fsids"].orEmpty().trim('[', ']').split(',').mapNotNull { it.trim().toLongOrNull() }
                val items = wanted.mapNotNull { id -> ids.entries.firstOrNull { it.value == id }?.key }.joinToString(",") {
                    """{"fs_id":${idOf(it)},"path":${q(it)},"dlink":${q("$baseUrl/file/download?path=" + enc(it))}}"""
                }
                reply(ex, 200, """{"errno":0,"list":[$items]}""")
            }
            "/file/download" -> {
                val f = local(p["path"].orEmpty())
                if (!f.isFile) return reply(ex, 404, "")
                ex.sendResponseHeaders(200, f.length())
                ex.responseBody.use { out -> f.inputStream().use { it.copyTo(out) } }
            }
            "/rest/2.0/xpan/file?precreate" -> {
                val id = UUID.randomUUID().toString()
                parts[id] = ConcurrentHashMap()
                reply(ex, 200, """{"errno":0,"return_type":1,"uploadid":"$id","block_list":[]}""")
            }
            "/rest/2.0/pcs/superfile2?upload" -> {
                val got = parts[p["uploadid"]] ?: return reply(ex, 200, """{"errno":-7}""")
                got[p["partseq"]?.toIntOrNull() ?: 0] = multipartFile(ex, body)
                reply(ex, 200, """{"md5":"ok"}""")
            }
            "/rest/2.0/xpan/file?create" -> {
                val got = parts.remove(p["uploadid"]) ?: return reply(ex, 200, """{"errno":-7}""")
                val target = local(p["path"].orEmpty())
                target.parentFile?.mkdirs()
                target.outputStream().use { out -> got.keys.sorted().forEach { out.write(got[it]) } }
                reply(ex, 200, """{"errno":0,"fs_id":${idOf(drivePath(target))},"path":${q(drivePath(target))}}""")
            }
            else -> reply(ex, 404, """{"errno":-3}""")
        }
    }

    private fun listJson(files: List<File>): String = files.joinToString(",", """{"errno":0,"list":[""", "]}") { f ->
        val dp = drivePath(f)
        """{"fs_id":${idOf(dp)},"path":${q(dp)},"server_filename":${q(f.name)},"size":${if (f.isFile) f.length() else 0},"isdir":${if (f.isDirectory) 1 else 0}}"""
    }

    /** The single file part of a multipart/form-data body. */
    private fun multipartFile(ex: HttpExchange, body: ByteArray): ByteArray {
        val boundary = ex.requestHeaders.getFirst("Content-Type").orEmpty().substringAfter("boundary=").trim('"')
        val text = String(body, Charsets.ISO_8859_1)
        val start = text.indexOf("\r\n\r\n", text.indexOf("--$boundary")) + 4
        val end = text.indexOf("\r\n--$boundary", start)
        return body.copyOfRange(start, end)
    }

    private fun idOf(drivePath: String): Long = ids.getOrPut(drivePath) { nextId.incrementAndGet() }

    private fun local(drivePath: String): File {
        val f = File(root, drivePath.trimStart('/')).canonicalFile
        require(f.path.startsWith(root.canonicalPath)) { "outside the drive" }
        return f
    }

    private fun drivePath(f: File): String = "/" + f.canonicalFile.relativeTo(root.canonicalFile).invariantSeparatorsPath

    private fun params(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
    private fun q(s: String) = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

    private fun reply(ex: HttpExchange, code: Int, text: String, type: String = "application/json; charset=utf-8") {
        val bytes = text.toByteArray()
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}

fun main() {
    val drive = File(System.getProperty("baidupan.drive", "target/baidu-pan-drive"))
    val server = BaiduPanStandInServer(drive, System.getProperty("baidupan.port", "8765").toInt()).start()
    println("Baidu Pan stand-in on ${server.baseUrl}")
}
