/*
 * Enumerates five yarn sort keys; reordering entries changes their ordinal values.
 */
package com.lorlenor.shared.domain.model

enum class YarnSort {
    ColorFamily,
    Grams,
    Fiber,
    Thickness,
    Price
}
