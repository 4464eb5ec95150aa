/*
 * Defines the app's Material 3 light and dark color schemes from a green palette and wraps content
 * in MaterialTheme. LorlenorTheme picks DarkColors when darkTheme is true, which defaults to the
 * system setting, and otherwise LightColors. It also applies lorlenorTypography, so composables
 * placed inside read both colors and type through MaterialTheme.
 */
package com.lorlenor.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The light scheme uses these palette constants directly, while the dark scheme mostly uses its
 * own literals and reuses only LeafAccent.
 */
private val FreshMist = Color(0xFFF2FAF3)
private val Ink = Color(0xFF1E3A28)
private val GrassGreen = Color(0xFF6ABF69)
private val GrassGreenDark = Color(0xFF4A9E52)
private val Sage = Color(0xFF5A8F72)
private val LeafAccent = Color(0xFF8FD18E)

private val LightColors =
    lightColorScheme(
        primary = GrassGreen,
        onPrimary = Color.White,
        primaryContainer = Color(0xFFD4EDD5),
        onPrimaryContainer = Color(0xFF1A4024),
        secondary = Sage,
        onSecondary = Color.White,
        tertiary = GrassGreenDark,
        onTertiary = Color.White,
        background = FreshMist,
        onBackground = Ink,
        surface = Color.White,
        onSurface = Ink,
        surfaceVariant = Color(0xFFE4F2E6),
        onSurfaceVariant = Color(0xFF3D5A48),
    )

/**
 * Roles not passed here, such as surfaceVariant, keep darkColorScheme's built-in defaults rather
 * than taking the light scheme's values.
 */
private val DarkColors =
    darkColorScheme(
        primary = LeafAccent,
        onPrimary = Color(0xFF0F2418),
        primaryContainer = Color(0xFF2D5238),
        onPrimaryContainer = Color(0xFFD4EDD5),
        secondary = Color(0xFF9BC4A8),
        onSecondary = Color(0xFF142820),
        tertiary = Color(0xFF7BC47A),
        onTertiary = Color(0xFF0F2418),
        background = Color(0xFF121C16),
        onBackground = Color(0xFFE6F2E8),
        surface = Color(0xFF1A2620),
        onSurface = Color(0xFFE6F2E8),
    )

@Composable
fun LorlenorTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        typography = lorlenorTypography,
        content = content,
    )
}
