package com.lorlenor.app.platform

/**
 * Callbacks that start adding an image from the gallery or the camera.
 */
data class ImageAddLaunchers(
    val fromGallery: () -> Unit,
    val fromCamera: () -> Unit,
)
