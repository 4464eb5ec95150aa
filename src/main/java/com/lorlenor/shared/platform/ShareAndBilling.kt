package com.lorlenor.shared.platform

/**
 * Calls the shared code uses to share content; an implementation opens the platform's share UI.
 */
interface ShareSheet {
    /** Opens the share UI with the provided plain text payload. */
    fun shareText(text: String, title: String? = null)

    /** Shares text with an image file from disk attached. */
    fun shareTextWithImage(text: String, imageAbsolutePath: String?, title: String? = null)
}

/** Product ID of the PRO unlock. */
const val PRO_PRODUCT_ID: String = "lorlenor_pro_unlock"
