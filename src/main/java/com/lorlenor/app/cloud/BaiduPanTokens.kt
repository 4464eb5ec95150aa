/*
 * Holds Baidu Pan OAuth tokens and checks whether the access token is still usable.
 */
package com.lorlenor.app.cloud

import com.lorlenor.shared.platform.currentTimeMillis

data class BaiduPanTokens(
    val accessToken: String,
    val refreshToken: String = "",
    val expiresAtEpochMs: Long = 0L,
    val baiduName: String = "",
) {
    /**
     * An expiry of zero or less never expires; otherwise validity ends a minute early, so expiry
     * 100000 fails from 40000 on.
     */
    fun isAccessValid(nowMs: Long = currentTimeMillis()): Boolean =
        accessToken.isNotBlank() && (expiresAtEpochMs <= 0L || nowMs < expiresAtEpochMs - 60_000L)
}
