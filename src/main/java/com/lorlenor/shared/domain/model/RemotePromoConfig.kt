/*
 * Serializable promo config; omitted fields decode as version 0 and no home banner.
 */
package com.lorlenor.shared.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class RemotePromoConfig(
    val version: Int = 0,
    val homeBanner: RemoteHomeBanner? = null,
)
