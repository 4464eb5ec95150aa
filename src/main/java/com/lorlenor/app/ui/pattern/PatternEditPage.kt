package com.lorlenor.app.ui.pattern

/**
 * label holds the user-facing text for each page.
 */
internal enum class PatternEditPage(val label: String) { Overview("概览"), Specs("规格"), Resources("资源") }
