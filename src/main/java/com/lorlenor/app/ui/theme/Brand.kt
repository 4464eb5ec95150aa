/*
 * Holds the fixed brand names, tagline and display version as compile-time constants.
 */
package com.lorlenor.app.ui.theme

object Brand {
    const val nameEn = "LorleNor"
    const val nameZh = "线外"
    const val tagline = "你的毛线管家"

    const val versionDisplay = "1.0"
}
