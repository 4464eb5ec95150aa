/*
 * Serializable request whose channel and deviceId must be present when decoded; deviceLabel may be
 * omitted and defaults to empty.
 */
package com.lorlenor.shared.domain.service

import kotlinx.serialization.Serializable

@Serializable
data class ProPayCreateRequest(
    val channel: String,
    val deviceId: String,
    val deviceLabel: String = "",
)
