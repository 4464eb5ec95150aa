/*
 * STAND-IN, not the real service: a small local replacement for the app's own backend
 * (remote config, yarn-library manifest and bundle, AI chat proxy, Pro licence and pay), built on
 * the JDK's com.sun.net.httpserver. It serves the config and yarn-library data shipped in
 * stubs/appserver/ (the bundle zip is built from that folder on each request). No AI model is
 * reachable here, so /v1/ai/chat answers that the assistant is unavailable; the licence endpoints
 * always refuse and pay orders always stay unpaid.
 *
 * Start (from the project root): mvn -B -q -o compile exec:java -Dexec.mainClass=com.lorlenor.stubs.AppServerStubKt
 * (port 8787; -Dappserver.port=N and -Dappserver.data=DIR change port and data folder).
 * Point the app at it with the JVM system property -Dlorlenor.configUrl=http://127.0.0.1:8787/v1/config
 */
package com.lorlenor.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class AppServerStub(private val dataDir: File, port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    /** orderId to channel of the orders created since start; none is ever paid. */
    private val orders = ConcurrentHashMap<String, String>()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex ->
            runCatching { route(ex) }.onFailure { respond(ex, 500, obj("ok" to false, "error" to (it.message ?: "error"))) }
            ex.close()
        }
    }

    fun start(): AppServerStub = apply { server.start() }

    fun stop() = server.stop(0)

    private fun route(ex: HttpExchange) {
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        when ("${ex.requestMethod} ${ex.requestURI.path}") {
            "GET /v1/config" -> respond(ex, 200, config())
            "GET /v1/yarnlib/manifest" -> respond(ex, 200, manifest())
            "GET /v1/yarnlib/bundle.zip" -> send(ex, 200, "application/zip", buildBundle())
            "POST /v1/ai/chat" -> aiChat(ex, body)
            "POST /v1/pro/activate" -> requireFields(ex, body, "code", "deviceId") {
                respond(ex, 403, obj("ok" to false, "error" to "激活码无效或已停用"))
            }
            "POST /v1/pro/status" -> requireFields(ex, body, "code") {
                respond(ex, 404, obj("ok" to false, "error" to "激活码不存在"))
            }
            "POST /v1/pro/pay/create" -> requireFields(ex, body, "channel", "deviceId") { req ->
                val orderId = UUID.randomUUID().toString()
                val channel = req.string("channel")
                orders[orderId] = channel
                respond(ex, 200, obj(
                    "ok" to true, "orderId" to orderId, "channel" to channel, "sandbox" to true,
                    "title" to "Pro 解锁（本地替身，无法付款）",
                    "payUrl" to "$baseUrl/v1/pro/pay/status?orderId=$orderId",
                ))
            }
            "GET /v1/pro/pay/status" -> {
                val orderId = query(ex)["orderId"].orEmpty()
                val channel = orders[orderId]
                if (channel == null) {
                    respond(ex, 404, obj("ok" to false, "error" to "订单不存在"))
                } else {
                    respond(ex, 200, obj("ok" to true, "orderId" to orderId, "status" to "pending", "channel" to channel, "sandbox" to true))
                }
            }
            else -> respond(ex, 404, obj("ok" to false, "error" to "not found"))
        }
    }

    /** The shipped config, with apiBaseUrl set to this server unless the file names one. */
    private fun config(): JsonObject {
        val cfg = Json.parseToJsonElement(File(dataDir, "config.json").readText()).jsonObject
        return if (cfg.containsKey("apiBaseUrl")) cfg else JsonObject(cfg + ("apiBaseUrl" to JsonPrimitive(baseUrl)))
    }

    /** yarnlib/manifest.json plus the bundle's URL, size and SHA-256 (unless the file states them). */
    private fun manifest(): JsonObject {
        val zip = buildBundle()
        val sha = MessageDigest.getInstance("SHA-256").digest(zip).joinToString("") { "%02x".format(it) }
        val file = Json.parseToJsonElement(File(dataDir, "yarnlib/manifest.json").readText()).jsonObject
        return JsonObject(
            mapOf(
                "bundleUrl" to JsonPrimitive("/v1/yarnlib/bundle.zip"),
                "sha256" to JsonPrimitive(sha),
                "bytes" to JsonPrimitive(zip.size),
            ) + file,
        )
    }

    /** Zips the yarnlib folder in name order with fixed timestamps, so equal data gives equal bytes. */
    private fun buildBundle(): ByteArray {
        val root = File(dataDir, "yarnlib")
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            root.walkTopDown().filter { it.isFile }.sortedBy { it.relativeTo(root).invariantSeparatorsPath }.forEach { f ->
                zip.putNextEntry(ZipEntry(f.relativeTo(root).invariantSeparatorsPath).apply { time = 0L })
                f.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
        return out.toByteArray()
    }

    /** Checks the chat-completion request shape, then says no model is available. */
    private fun aiChat(ex: HttpExchange, body: String) {
        val req = parseObject(body)
        val messages = req?.get("messages") as? JsonArray
        val valid = req?.string("model").orEmpty().isNotBlank() && !messages.isNullOrEmpty() &&
            messages.all { m -> (m as? JsonObject)?.let { it.string("role").isNotBlank() && it.containsKey("content") } == true }
        if (!valid) {
            respond(ex, 400, obj("error" to obj("message" to "请求需含 model 与 messages[{role, content}]")))
        } else {
            respond(ex, 503, obj("error" to obj("message" to "AI 助手暂时不可用：本地替身服务器未接入模型")))
        }
    }

    private fun requireFields(ex: HttpExchange, body: String, vararg fields: String, handle: (JsonObject) -> Unit) {
        val req = parseObject(body)
        if (req == null || fields.any { req.string(it).isBlank() }) {
            respond(ex, 400, obj("ok" to false, "error" to "缺少字段：${fields.joinToString()}"))
        } else {
            handle(req)
        }
    }

    private fun parseObject(body: String): JsonObject? = runCatching { Json.parseToJsonElement(body) as? JsonObject }.getOrNull()

    private fun JsonObject.string(key: String): String = (get(key) as? JsonPrimitive)?.contentOrNull.orEmpty()

    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun obj(vararg pairs: Pair<String, Any>): JsonObject = buildJsonObject {
        pairs.forEach { (k, v) ->
            when (v) {
                is Boolean -> put(k, v)
                is Number -> put(k, v)
                is JsonElement -> put(k, v)
                else -> put(k, v.toString())
            }
        }
    }

    private fun respond(ex: HttpExchange, status: Int, json: JsonElement) =
        send(ex, status, "application/json; charset=utf-8", json.toString().toByteArray(Charsets.UTF_8))

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}

fun main() {
    val port = System.getProperty("appserver.port")?.toIntOrNull() ?: 8787
    val stub = AppServerStub(File(System.getProperty("appserver.data") ?: "stubs/appserver"), port).start()
    println("App server stand-in on ${stub.baseUrl} (config: ${stub.baseUrl}/v1/config); Ctrl-C stops it")
}
