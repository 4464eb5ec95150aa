/*
 * Stores Baidu Pan tokens under four keys in one private preferences file. save writes all four
 * keys in a single edit, load rebuilds them, and clear empties the file.
 */
package com.lorlenor.app.cloud

import android.content.Context
import android.content.SharedPreferences
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/**
 * 通过 [KoinComponent] 获取 [Context]，并懒加载 SharedPreferences 保存百度网盘令牌。
 */
class AndroidBaiduPanTokenStore : BaiduPanTokenStore, KoinComponent {
    /**
     * Nothing is resolved until the first load, save or clear, so Koin must be able to supply a
     * Context by then.
     */
    private val prefs: SharedPreferences by lazy {
        get<Context>().getSharedPreferences(Prefs, Context.MODE_PRIVATE)
    }

    override fun load(): BaiduPanTokens? {
        // A missing or blank access token means no tokens are stored. Other missing keys fall back
        // to empty strings and an expiry of 0.
        val access = prefs.getString(KeyAccess, null)?.takeIf { it.isNotBlank() } ?: return null
        return BaiduPanTokens(
            accessToken = access,
            refreshToken = prefs.getString(KeyRefresh, "") ?: "",
            expiresAtEpochMs = prefs.getLong(KeyExpires, 0L),
            baiduName = prefs.getString(KeyName, "") ?: "",
        )
    }

    override fun save(tokens: BaiduPanTokens) {
        // apply writes to disk in the background, but a load right after it already sees the new
        // values.
        prefs.edit()
            .putString(KeyAccess, tokens.accessToken)
            .putString(KeyRefresh, tokens.refreshToken)
            .putLong(KeyExpires, tokens.expiresAtEpochMs)
            .putString(KeyName, tokens.baiduName)
            .apply()
    }

    override fun clear() {
        // Removes every key in this file, not just the four token keys.
        prefs.edit().clear().apply()
    }

    companion object {
        private const val Prefs = "lorlenor_baidu_pan"
        private const val KeyAccess = "access_token"
        private const val KeyRefresh = "refresh_token"
        private const val KeyExpires = "expires_at"
        private const val KeyName = "baidu_name"
    }
}
