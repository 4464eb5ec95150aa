package com.lorlenor.app.ui.components

import androidx.compose.ui.graphics.Color

/**
 * Picasso accent palette shared by the icons that need a swatch outside the Material color scheme.
 */
internal object PicassoPalette {
    val green = Color(0xFF6ABF69)
    val greenLight = Color(0xFFA5D6A7)
    val greenDark = Color(0xFF4A9460)
    val sage = Color(0xFF5A8F72)
    val gold = Color(0xFFF0B429)
    val goldDark = Color(0xFFD49A15)
    val coral = Color(0xFFE8917A)
    val coralDark = Color(0xFFD07060)
    val rose = Color(0xFFCE7B8B)
    val sky = Color(0xFF64B5F6)
    val cream = Color(0xFFFFF3E0)
    val ink = Color(0xFF245C3A)
}
