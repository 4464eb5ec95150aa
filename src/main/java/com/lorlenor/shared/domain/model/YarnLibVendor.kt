/*
 * Immutable vendor record; only id, name and dirPath are required, and productCount defaults to
 * zero.
 */
package com.lorlenor.shared.domain.model

data class YarnLibVendor(
    val id: String,
    val name: String,
    val nameZh: String? = null,
    val website: String? = null,
    val notes: String? = null,
    val intro: String? = null,
    val dirPath: String,
    val productCount: Int = 0,
    val logoPath: String? = null
)
