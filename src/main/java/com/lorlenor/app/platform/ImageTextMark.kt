package com.lorlenor.app.platform

/** 画布上一段自由文字；坐标为裁剪后图的归一化中心点 (0..1)。 */
data class ImageTextMark(val text: String, val nx: Float, val ny: Float)
