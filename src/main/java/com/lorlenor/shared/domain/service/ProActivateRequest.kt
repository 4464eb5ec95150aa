/*
 * Serializable request carrying a code and device identity; deviceLabel defaults to empty.
 */
package com.lorlenor.shared.domain.service

import kotlinx.serialization.Serializable

@Serializable
data class ProActivateRequest(
    val code: String,
    val deviceId: String,
    val deviceLabel: String = "",
)
