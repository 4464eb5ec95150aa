package com.lorlenor.app.platform

import android.graphics.Bitmap

/**
 * 加载进度：[bitmap] 为当前位图（可为 null），[done] 表示加载是否已结束。
 */
data class LoadState(val bitmap: Bitmap?, val done: Boolean)
