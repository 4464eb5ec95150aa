/*
 * Holds the counter form's raw text inputs and an increase-or-decrease flag.
 */
package com.lorlenor.app.ui.tools

internal data class CounterFields(
    val everyRowsText: String,
    val stitchText: String,
    val timesText: String,
    val increase: Boolean,
)
