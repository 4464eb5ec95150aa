/*
 * Serializable AI settings: daily quotas, model name and a message for when AI is disabled.
 */
package com.lorlenor.shared.domain.model

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization fills any field missing from decoded input with its default.
 */
@Serializable
data class RemoteAiConfig(
    val dailyFreeQuota: Int = 3,
    val proDailyQuota: Int = 50,
    val model: String = "deepseek-chat",
    val disabledMessage: String = "AI 助手暂时不可用",
)
