/*
 * Abstracts where Baidu Pan tokens are kept, so each platform can supply its own storage.
 */
package com.lorlenor.app.cloud

interface BaiduPanTokenStore {
    fun load(): BaiduPanTokens?
    fun save(tokens: BaiduPanTokens)
    fun clear()
}
