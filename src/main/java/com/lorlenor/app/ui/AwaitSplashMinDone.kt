/*
 * Suspends for 280 ms, then sets splashMinDone to true.
 */
package com.lorlenor.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** 启动页最短展示时长，结束后标记完成 */
internal suspend fun awaitSplashMinDone(splashMinDone: MutableState<Boolean>) {
    delay(280)
    splashMinDone.value = true
}
