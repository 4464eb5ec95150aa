package com.lorlenor.shared.domain.service

import com.lorlenor.shared.domain.repository.RemoteConfigRepository
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlin.coroutines.cancellation.CancellationException

/**
 * Chat completion through the app server's AI proxy (apiBaseUrl + endpoints.aiChat), in the
 * OpenAI/DeepSeek message shape. The server holds the key; the remote config names the model and
 * switches the assistant on or off.
 */
class DeepSeekChatClient(
    private val httpClient: HttpClient,
    private val configRepository: RemoteConfigRepository,
) {
    fun isEnabled(): Boolean = configRepository.config.value.features.aiAssistantEnabled

    /** Returns the assistant's message content; any HTTP, transport or format failure is a failed Result. */
    suspend fun chat(
        systemPrompt: String,
        userPrompt: String,
        temperature: Double = 0.3,
    ): Result<String> = runCatching {
        val config = configRepository.config.value
        val url = ProLicenseClient.resolveUrl(config.apiBaseUrl, config.endpoints.aiChat.ifBlank { "/v1/ai/chat" })
        val body = "{\"model\":${jsonString(config.ai.model)},\"messages\":[" +
            "{\"role\":\"system\",\"content\":${jsonString(systemPrompt)}}," +
            "{\"role\":\"user\",\"content\":${jsonString(userPrompt)}}]," +
            "\"temperature\":$temperature}"
        val response = httpClient.post(url) {
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) {
            error("${config.ai.disabledMessage}（${response.status.value}）")
        }
        extractAssistantContent(text)?.takeIf { it.isNotBlank() } ?: error("AI 返回为空")
    }.onFailure { if (it is CancellationException) throw it }

    companion object {
        /** Encodes [s] as a quoted JSON string. */
        fun jsonString(s: String): String = buildString {
            append('"')
            s.forEach { ch ->
                when (ch) {
                    '\\' -> append("\\\\")
                    '"' -> append("\\\"")
                    '\n' -> append("\\n")
                    '\r' -> append("\\r")
                    '\t' -> append("\\t")
                    else -> if (ch < ' ') append("\\u%04x".format(ch.code)) else append(ch)
                }
            }
            append('"')
        }

        /** The first "content" string of a chat-completion response, i.e. choices[0].message.content. */
        fun extractAssistantContent(responseJson: String): String? {
            val m = Regex("\"content\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"").find(responseJson) ?: return null
            // One pass, so an escaped backslash is never read as the start of another escape.
            return Regex("\\\\(u[0-9a-fA-F]{4}|.)").replace(m.groupValues[1]) { e ->
                val c = e.groupValues[1]
                when (c) {
                    "n" -> "\n"
                    "r" -> "\r"
                    "t" -> "\t"
                    else -> if (c.length == 5) c.drop(1).toInt(16).toChar().toString() else c
                }
            }
        }
    }
}
