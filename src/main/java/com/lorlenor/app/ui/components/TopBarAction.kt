package com.lorlenor.app.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

/** Declarative top bar action; needs an [icon] or a [picassoIcon]. */
data class TopBarAction(
    val contentDescription: String,
    val onClick: () -> Unit,
    val icon: ImageVector? = null,
    val picassoIcon: PicassoIconKind? = null,
) {
    /**
     * Fails at construction, so an action is never built with nothing to draw.
     */
    init {
        require(icon != null || picassoIcon != null) { "TopBarAction requires icon or picassoIcon" }
    }
}
