/*
 * Models a payment status outcome as sealed cases: paid, pending or error, so callers must handle
 * each kind explicitly.
 */
package com.lorlenor.shared.domain.service

sealed class ProPayStatusResult {
    data class Paid(
        val orderId: String,
        val productId: String,
        val token: String,
        val code: String?
    ) : ProPayStatusResult()

    data class Pending(
        val orderId: String,
        val status: String
    ) : ProPayStatusResult()

    data class Error(val message: String) : ProPayStatusResult()
}
