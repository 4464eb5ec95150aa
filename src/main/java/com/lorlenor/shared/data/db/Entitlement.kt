package com.lorlenor.shared.data.db

/**
 * Pro flag plus optional purchase metadata, stored in a single row (id = 'local').
 */
data class Entitlement(
    val id: String,
    val is_pro: Long,
    val product_id: String?,
    val purchase_token: String?,
    val unlocked_at: Long?,
)
