/*
 * Lists the three origins a `ColorworkPaintSlot` can record for its colour.
 */
package com.lorlenor.app.ui.tools

enum class ColorworkPaintSource { LocalYarn, YarnLib, Custom }
