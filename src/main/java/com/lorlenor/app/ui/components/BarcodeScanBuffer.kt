package com.lorlenor.app.ui.components

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint
import com.lorlenor.shared.platform.currentTimeMillis

/**
 * Accumulates rapid keystroke bursts, as typed by a keyboard-wedge barcode
 * scanner, and emits the collected code on Enter. Printable characters are
 * not consumed, so normal typing into text fields still works.
 */
class BarcodeScanBuffer(
  private val minLength: Int = 3,
  private val interCharTimeoutMs: Long = 300L,
  private val debounceMs: Long = 1000L,
  private val onBarcode: (String) -> Unit,
) {
  private val buffer = StringBuilder()
  private var lastCharAt = 0L
  private var lastEmitted: String? = null
  private var lastEmittedAt = 0L

  /** Returns true if the event was consumed as part of a barcode burst. */
  fun onKeyEvent(event: KeyEvent): Boolean {
    val now = currentTimeMillis()
    val cp = event.utf16CodePoint
    // Code points 10 and 13 catch an Enter that is reported only by its character.
    val isEnter = event.key == Key.Enter || event.key == Key.NumPadEnter ||
      cp == 10 || cp == 13

    // Only printable ASCII is buffered. Other keys neither add to nor clear the buffer.
    if (event.type == KeyEventType.KeyDown && !isEnter && cp in 32..126) {
      // A gap longer than the timeout starts a new burst, so slow manual typing is discarded.
      if (now - lastCharAt > interCharTimeoutMs) buffer.clear()
      lastCharAt = now
      buffer.append(cp.toChar())
      return false // let normal typing still reach text fields
    }
    if (isEnter && event.type == KeyEventType.KeyDown) {
      // Text older than the timeout is manual typing, so Enter goes to the field.
      if (now - lastCharAt > interCharTimeoutMs) {
        buffer.clear()
        return false
      }
      lastCharAt = now
      val code = buffer.toString().trim()
      buffer.clear()
      if (code.length >= minLength) {
        // The same code again within debounceMs, 1000 ms by default, is swallowed. Enter is
        // consumed even when nothing is emitted.
        if (code == lastEmitted && now - lastEmittedAt < debounceMs) return true
        lastEmitted = code
        lastEmittedAt = now
        onBarcode(code)
      }
      return true
    }
    // swallow trailing KeyUp for the Enter so it doesn't reach focused fields
    return event.type == KeyEventType.KeyUp && isEnter
  }
}
