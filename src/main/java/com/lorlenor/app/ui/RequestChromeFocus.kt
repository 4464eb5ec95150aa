/*
 * Requests focus only while chrome is shown, and swallows any exception the request throws.
 */
package com.lorlenor.app.ui

import androidx.compose.ui.focus.FocusRequester

internal fun requestChromeFocus(showChrome: Boolean, focusRequester: FocusRequester) {
    if (showChrome) runCatching { focusRequester.requestFocus() }
}
