/*
 * Plain synchronous get/set pairs for the DeepSeek API key and the yarn-library passphrase.
 */
package com.lorlenor.shared.domain.repository

interface AppSettingsRepository {
    fun getDeepSeekApiKey(): String
    fun setDeepSeekApiKey(key: String)

    fun getYarnLibPassphrase(): String
    fun setYarnLibPassphrase(value: String)
}
