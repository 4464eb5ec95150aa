/*
 * Holds a rectangle as four float edges: left, top, right, bottom.
 */
package com.lorlenor.app.ui.pattern

data class CropNormRect(val left: Float, val top: Float, val right: Float, val bottom: Float)
