/*
 * Sends license activation and status queries for a code to a JSON HTTP API and turns each reply
 * into a success or error result. Both calls trim the code and return an error for a blank one
 * without sending a request. Each builds its URL from the current remote config, falling back to a
 * default path, then posts a JSON body and decodes the reply leniently. An exception thrown during
 * the request or while reading the reply becomes an error result carrying the exception's message.
 */
package com.lorlenor.shared.domain.service

import com.lorlenor.shared.domain.repository.RemoteConfigRepository
import com.lorlenor.shared.platform.DeviceIdentity
import io.ktor.client.HttpClient
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json

class ProLicenseClient(
    private val httpClient: HttpClient,
    private val remoteConfig: RemoteConfigRepository,
    private val deviceIdentity: DeviceIdentity
) {
    /**
     * Unknown keys in server replies are ignored, so extra fields added by the server do not break
     * decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun activate(code: String): ProActivateResult {
        val trimmed = code.trim()
        if (trimmed.isBlank()) return ProActivateResult.Error("请输入激活码")

        // The config is read once per call, so a later config change only affects the next call.
        val config = remoteConfig.config.value
        // A blank configured endpoint falls back to the built-in path.
        val path = config.endpoints.proActivate.ifBlank { "/v1/pro/activate" }
        val url = resolveUrl(config.apiBaseUrl, path)

        return runCatching {
            val response = httpClient.preparePost(url) {
                contentType(ContentType.Application.Json)
                setBody(json.encodeToString(
                    ProActivateRequest.serializer(),
                    ProActivateRequest(
                        code = trimmed,
                        deviceId = deviceIdentity.installId(),
                        deviceLabel = deviceIdentity.label()
                    )
                ))
            }.execute()

            val text = response.bodyAsText()
            // A reply that is not valid JSON for this response type becomes null instead of
            // failing, so the HTTP status code can still be reported.
            val body = runCatching { json.decodeFromString(ProActivateResponse.serializer(), text) }.getOrNull()
            // Success needs a 2xx status, ok set to true and a non-blank token. Missing optional
            // fields get defaults; for example, an absent maxDevices becomes 0.
            if (response.status.isSuccess() && body?.ok == true && !body.token.isNullOrBlank()) {
                ProActivateResult.Success(
                    body.productId ?: "license_code",
                    body.token,
                    body.code ?: trimmed,
                    body.devices ?: emptyList(),
                    body.maxDevices ?: 0
                )
            } else {
                // The server's error text is used when present; otherwise the message embeds the
                // status code, such as 403.
                ProActivateResult.Error(body?.error ?: "激活失败（${response.status.value}）")
            }
        }.getOrElse { e -> ProActivateResult.Error(e.message ?: "网络错误") }
    }

    suspend fun status(code: String): ProStatusResult {
        val trimmed = code.trim()
        if (trimmed.isBlank()) return ProStatusResult.Error("请输入激活码")

        val config = remoteConfig.config.value
        val path = config.endpoints.proStatus.ifBlank { "/v1/pro/status" }
        val url = resolveUrl(config.apiBaseUrl, path)

        return runCatching {
            val response = httpClient.preparePost(url) {
                contentType(ContentType.Application.Json)
                setBody(json.encodeToString(
                    ProStatusRequest.serializer(),
                    ProStatusRequest(code = trimmed)
                ))
            }.execute()

            val text = response.bodyAsText()
            val body = runCatching { json.decodeFromString(ProStatusResponse.serializer(), text) }.getOrNull()
            // Unlike activation, no token is required here, and a missing revoked flag counts as
            // not revoked.
            if (response.status.isSuccess() && body?.ok == true) {
                ProStatusResult.Success(
                    body.code ?: trimmed,
                    body.maxDevices ?: 0,
                    body.deviceCount ?: 0,
                    body.devices ?: emptyList(),
                    body.revoked == true
                )
            } else {
                ProStatusResult.Error(body?.error ?: "查询失败（${response.status.value}）")
            }
        }.getOrElse { e -> ProStatusResult.Error(e.message ?: "网络错误") }
    }

    companion object {
        fun resolveUrl(apiBaseUrl: String, path: String): String {
            val base = apiBaseUrl.trim().trimEnd('/')
            val p = path.trim()
            if (p.startsWith("http://") || p.startsWith("https://")) return p
            val suffix = if (p.startsWith("/")) p else "/$p"
            return "$base$suffix"
        }
    }
}
