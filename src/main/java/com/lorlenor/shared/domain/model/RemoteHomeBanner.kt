/*
 * Holds home banner text fields decoded with kotlinx.serialization; each has a default, so
 * decoding tolerates absent fields.
 */
package com.lorlenor.shared.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class RemoteHomeBanner(
    val imageUrl: String = "",
    val linkUrl: String = "",
    val title: String = "",
)
