/*
 * Declares the two yarn entry choices, Scan and Manual, as an enum.
 */
package com.lorlenor.app.ui.yarn

enum class YarnEntryMode { Scan, Manual }
