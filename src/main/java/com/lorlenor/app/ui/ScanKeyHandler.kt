/*
 * Wraps a BarcodeScanBuffer as a key-event function whose result is whatever onKeyEvent returns.
 */
package com.lorlenor.app.ui

import androidx.compose.ui.input.key.KeyEvent
import com.lorlenor.app.ui.components.BarcodeScanBuffer

/** 把按键事件交给 [scanBuffer] 处理。 */
internal class ScanKeyHandler(private val scanBuffer: BarcodeScanBuffer) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean = scanBuffer.onKeyEvent(event)
}
