/*
 * Lists the ways a row counter can be shown: Normal, Zen or Float.
 */
package com.lorlenor.app.ui.tools

enum class KnitRowCounterDisplayMode {
    Normal,
    Zen,
    Float,
}
