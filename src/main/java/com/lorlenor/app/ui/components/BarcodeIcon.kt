/*
 * Defines a 24 by 24 barcode glyph as one black vector path of seven vertical bars, each running
 * from y 6 to y 18. It is built lazily on first access, and that single instance is reused after
 * that.
 */
package com.lorlenor.app.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/** Vertical "barcode" glyph. */
val BarcodeIcon: ImageVector by lazy {
  // The viewport matches the default size, so one path unit draws as one dp unless the icon is
  // resized.
  ImageVector.Builder(
      name = "Barcode",
      defaultWidth = 24.dp,
      defaultHeight = 24.dp,
      viewportWidth = 24f,
      viewportHeight = 24f,
    )
    .apply {
      path(fill = SolidColor(Color.Black)) {
        // Each bar traces a closed rectangle. This one starts at (2,6), moves right 2 to (4,6),
        // down 12 to (4,18), back to x 2, then closes into a 2-wide bar.
        moveTo(2f, 6f)
        horizontalLineToRelative(2f)
        verticalLineToRelative(12f)
        horizontalLineTo(2f)
        close()

        moveTo(5f, 6f)
        horizontalLineToRelative(1f)
        verticalLineToRelative(12f)
        horizontalLineTo(5f)
        close()

        moveTo(7f, 6f)
        horizontalLineToRelative(3f)
        verticalLineToRelative(12f)
        horizontalLineTo(7f)
        close()

        // The return edge is relative here, but it lands on the same x (11 + 1 - 1 = 11).
        moveTo(11f, 6f)
        horizontalLineToRelative(1f)
        verticalLineToRelative(12f)
        horizontalLineToRelative(-1f)
        close()

        moveTo(13f, 6f)
        horizontalLineToRelative(2f)
        verticalLineToRelative(12f)
        horizontalLineToRelative(-2f)
        close()

        moveTo(16f, 6f)
        horizontalLineToRelative(2f)
        verticalLineToRelative(12f)
        horizontalLineToRelative(-2f)
        close()

        moveTo(19f, 6f)
        horizontalLineToRelative(1f)
        verticalLineToRelative(12f)
        horizontalLineToRelative(-1f)
        close()
      }
    }
    .build()
}
