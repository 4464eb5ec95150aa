/*
 * Holds the Baidu Pan app key, secret and app name, and builds folder paths from the name; a blank
 * key marks the setup as incomplete.
 */
package com.lorlenor.app.cloud

data class BaiduPanConfig(
    val appKey: String,
    val secret: String,
    /** 開發者「應用名」，檔案放 /apps/<appName>/backups；留空則用 /apps */
    val appName: String = "",
    val redirectUri: String = DefaultRedirectUri,
) {
    val isConfigured: Boolean get() = appKey.isNotBlank()
    /** 百度網盤應用根目錄 */
    fun getAppsRootPath(): String {
        val name = appName.trim()
        // The name is trimmed first, so a name of only spaces also gives /apps.
        return if (name.isEmpty()) "/apps" else "/apps/$name"
    }

    fun getBackupsDir(): String = getAppsRootPath().trimEnd() + "/backups"

    companion object {
        const val DefaultRedirectUri = "https://app.example/v1/oauth/baidu"
        const val Scope = "basic,netdisk"
    }
}
