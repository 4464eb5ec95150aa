package com.lorlenor.app.cloud

actual fun createBaiduPanConfig(): BaiduPanConfig = BaiduPanConfig(
    appKey = "",
    secret = "",
    appName = "lorlenor",
)

actual fun createBaiduPanTokenStore(): BaiduPanTokenStore = AndroidBaiduPanTokenStore()
