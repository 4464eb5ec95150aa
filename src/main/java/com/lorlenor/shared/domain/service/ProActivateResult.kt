/*
 * Models an activation outcome as exactly one of two cases: success or an error message.
 */
package com.lorlenor.shared.domain.service

/** 激活结果 */
sealed class ProActivateResult {
    /**
     * Unlike ProActivateResponse, every field here is non-null.
     */
    data class Success(
        val productId: String,
        val token: String,
        val code: String,
        val devices: List<ProBoundDevice>,
        val maxDevices: Int,
    ) : ProActivateResult()

    data class Error(val message: String) : ProActivateResult()
}
