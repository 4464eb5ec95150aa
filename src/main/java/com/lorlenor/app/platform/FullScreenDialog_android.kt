/*
 * Returns the current screen width and height in dp as a pair, read from the configuration so that
 * callers recompose when it changes.
 */
package com.lorlenor.app.platform

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
internal fun rememberWindowSizeDp(): Pair<Dp, Dp> {
    val config = LocalConfiguration.current
    return config.screenWidthDp.dp to config.screenHeightDp.dp
}
