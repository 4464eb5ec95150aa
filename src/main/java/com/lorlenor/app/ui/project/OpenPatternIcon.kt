package com.lorlenor.app.ui.project

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/** The glyph of a project row's "open its pattern" button. */
@Composable
fun OpenPatternIcon() {
    Icon(Icons.Outlined.MenuBook, contentDescription = "打开图解", tint = MaterialTheme.colorScheme.primary)
}
