/*
 * Holds two composable lambdas that draw top-bar icons: a back arrow and a scan glyph.
 */
package com.lorlenor.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.lorlenor.app.ui.components.TopBarGlyph
import com.lorlenor.app.ui.components.TopBarIconSize

/**
 * Sized with TopBarIconSize; the auto-mirrored arrow flips in right-to-left layouts.
 */
internal val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", Modifier.size(TopBarIconSize))
}

/**
 * Delegates to TopBarGlyph, passing the scanner icon and its content description.
 */
internal val scanGlyph: @Composable () -> Unit = {
    TopBarGlyph(Icons.Outlined.QrCodeScanner, "扫一扫")
}
