/*
 * Builds the Android config and token store; the blank key leaves isConfigured false.
 */
package com.lorlenor.app.cloud

fun createBaiduPanConfig(): BaiduPanConfig = BaiduPanConfig(
    appKey = "",
    secret = "",
    appName = "lorlenor",
)

fun createBaiduPanTokenStore(): BaiduPanTokenStore = AndroidBaiduPanTokenStore()
