/*
 * Creates a Pro payment order and checks its status against a backend. The base URL and endpoint
 * paths come from the current remote config, and a blank configured path falls back to a fixed
 * default. Both calls send the install id from DeviceIdentity. createOrder returns an order id and
 * pay URL, and orderStatus takes that id to report Pending or Paid with a token. HTTP errors,
 * unreadable bodies and exceptions inside the request are returned as Error results.
 */
package com.lorlenor.shared.domain.service

import com.lorlenor.shared.domain.repository.RemoteConfigRepository
import com.lorlenor.shared.platform.DeviceIdentity
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.URLBuilder
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.http.takeFrom
import kotlinx.serialization.json.Json

class ProPayClient(
    private val httpClient: HttpClient,
    private val remoteConfig: RemoteConfigRepository,
    private val deviceIdentity: DeviceIdentity,
) {
    /**
     * ignoreUnknownKeys lets responses carry fields the response classes do not declare without
     * failing decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun createOrder(channel: PayChannel): ProPayCreateResult {
        val config = remoteConfig.config.value
        val path = config.endpoints.proPayCreate.ifBlank { "/v1/pro/pay/create" }
        val url = ProLicenseClient.resolveUrl(config.apiBaseUrl, path)
        return try {
            val response = httpClient.post(url) {
                contentType(ContentType.Application.Json)
                setBody(json.encodeToString(
                    ProPayCreateRequest.serializer(),
                    ProPayCreateRequest(
                        channel = channel.apiValue,
                        deviceId = deviceIdentity.installId(),
                        deviceLabel = deviceIdentity.label(),
                    ),
                ))
            }
            val raw = response.bodyAsText()
            // A body that is not valid JSON decodes to null instead of throwing, so the result
            // becomes an Error that includes the HTTP status code.
            val parsed = runCatching {
                json.decodeFromString(ProPayCreateResponse.serializer(), raw)
            }.getOrNull()
            // Success needs a 2xx status, a parsed body with ok true, and non-blank orderId and
            // payUrl. For example, a 200 with ok true but an empty payUrl gives the server's error
            // text, or the fallback message with 200.
            if (!response.status.isSuccess() || parsed == null || !parsed.ok || parsed.orderId.isNullOrBlank() || parsed.payUrl.isNullOrBlank()) {
                return ProPayCreateResult.Error(parsed?.error ?: "创建订单失败（${response.status.value}）")
            }
            ProPayCreateResult.Success(
                orderId = parsed.orderId,
                payUrl = parsed.payUrl,
                channel = channel,
                amountYuan = parsed.amountYuan.orEmpty(),
                sandbox = parsed.sandbox == true,
                title = parsed.title.orEmpty(),
            )
        } catch (e: Throwable) {
            // Exceptions without a message get a generic network-error text.
            ProPayCreateResult.Error(e.message ?: "网络错误")
        }
    }

    suspend fun orderStatus(orderId: String): ProPayStatusResult {
        // The trimmed id goes into the query and is also used as the orderId when the response
        // omits one.
        val id = orderId.trim()
        if (id.isBlank()) {
            return ProPayStatusResult.Error("缺少订单号")
        }
        val config = remoteConfig.config.value
        val path = config.endpoints.proPayStatus.ifBlank { "/v1/pro/pay/status" }
        val base = ProLicenseClient.resolveUrl(config.apiBaseUrl, path)
        val deviceId = deviceIdentity.installId()
        // Adding the values as query parameters through URLBuilder URL-encodes them.
        val fullUrl = URLBuilder().takeFrom(base).apply {
            parameters.append("orderId", id)
            parameters.append("deviceId", deviceId)
        }.buildString()
        return try {
            val response = httpClient.get(fullUrl)
            val raw = response.bodyAsText()
            val parsed = runCatching {
                json.decodeFromString(ProPayStatusResponse.serializer(), raw)
            }.getOrNull()
            if (!response.status.isSuccess() || parsed == null || !parsed.ok) {
                return ProPayStatusResult.Error(parsed?.error ?: "查询失败（${response.status.value}）")
            }
            // A missing status counts as pending, and lowercasing lets "PAID" match.
            val status = (parsed.status ?: "pending").lowercase()
            // A paid status without a token is reported as Pending with status "paid", so the
            // caller keeps polling.
            if (status == "paid" && !parsed.token.isNullOrBlank()) {
                ProPayStatusResult.Paid(
                    orderId = parsed.orderId ?: id,
                    productId = parsed.productId ?: "lorlenor_pro_unlock",
                    token = parsed.token,
                    code = parsed.code,
                )
            } else {
                ProPayStatusResult.Pending(
                    orderId = parsed.orderId ?: id,
                    status = status,
                )
            }
        } catch (e: Throwable) {
            ProPayStatusResult.Error(e.message ?: "网络错误")
        }
    }
}
