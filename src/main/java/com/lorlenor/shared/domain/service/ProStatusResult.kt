/*
 * Success carries non-nullable counts, device list and revoked flag, unlike the nullable
 * ProStatusResponse fields; Error holds only a message.
 */
package com.lorlenor.shared.domain.service

sealed class ProStatusResult {
    data class Success(
        val code: String,
        val maxDevices: Int,
        val deviceCount: Int,
        val devices: List<ProBoundDevice>,
        val revoked: Boolean,
    ) : ProStatusResult()

    data class Error(val message: String) : ProStatusResult()
}
