/*
 * Summary of the loaded yarn library: item counts and its root path.
 */
package com.lorlenor.shared.domain.model

data class YarnLibStatus(
    val loaded: Boolean,
    val vendorCount: Int,
    val productCount: Int,
    val colorCount: Int,
    val rootPath: String,
)
