package com.lorlenor.app.ui.components

import com.lorlenor.app.platform.ImageAddLaunchers

/** [ImageAddLaunchers] together with whether markup editing is active. */
data class MarkedImageAddLaunchers(
    private val launchers: ImageAddLaunchers,
    val isMarkupActive: Boolean,
) {
    val fromGallery: () -> Unit get() = launchers.fromGallery
    val fromCamera: () -> Unit get() = launchers.fromCamera
}
