/*
 * Passes trimmed, non-blank OAuth return URLs or codes to whoever collects codes.
 */
package com.lorlenor.app.cloud

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * 百度开放平台授权回跳：转发收到的完整 URL 或授权 code，空白输入会被忽略。
 */
object BaiduOAuthReturnBridge {
    private val _codes = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val codes: SharedFlow<String> = _codes.asSharedFlow()

    fun offer(urlOrCode: String?) {
        val t = urlOrCode?.trim().orEmpty()
        if (t.isBlank()) return
        // Does not suspend. With no collector, or the single buffer slot full, the value is lost.
        _codes.tryEmit(t)
    }
}
