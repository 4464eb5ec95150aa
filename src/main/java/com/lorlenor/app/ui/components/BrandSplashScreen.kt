/*
 * Shows a full-screen splash with the brand image centred over the theme background, and tells the
 * caller once the box has been laid out.
 */
package com.lorlenor.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import org.jetbrains.compose.resources.painterResource
import lorlenor.composeapp.generated.resources.Res
import lorlenor.composeapp.generated.resources.splash_brand

/**
 * In-app brand splash rendering `Res.drawable.splash_brand` over the theme
 * background. [onReady] fires once, after the first layout.
 */
@Composable
fun BrandSplashScreen(
  modifier: Modifier = Modifier,
  onReady: () -> Unit = {},
) {
  // The flag is remembered across recompositions. onGloballyPositioned runs again on every
  // relayout or move, so this flag keeps onReady to the first call. It resets only if the splash
  // leaves composition and returns.
  var notified by remember { mutableStateOf(false) }
  Box(
    modifier = modifier
      .fillMaxSize()
      .background(MaterialTheme.colorScheme.background)
      .onGloballyPositioned {
        if (!notified) {
          notified = true
          onReady()
        }
      },
    contentAlignment = Alignment.Center,
  ) {
    // The null description makes the image decorative for accessibility. Fit keeps its aspect
    // ratio, so background bands may show.
    Image(
      painter = painterResource(Res.drawable.splash_brand),
      contentDescription = null,
      modifier = Modifier.fillMaxSize(),
      contentScale = ContentScale.Fit,
    )
  }
}
