/*
 * Holds one measurement row comparing body and pattern sizes as text.
 */
package com.lorlenor.app.ui.project

data class SizeDiffRow(val measure: String, val bodyCm: String, val patternCm: String, val deltaCm: String)
