package com.lorlenor.app.ui.theme

import androidx.compose.material3.Typography

/** The app's text styles: Material3's defaults. */
internal val lorlenorTypography = Typography()
