/*
 * Outcome reported when showing the row counter overlay is requested.
 */
package com.lorlenor.app.platform

enum class RowCounterOverlayResult {
    Shown,
    NeedPermission,
    Unavailable,
}
