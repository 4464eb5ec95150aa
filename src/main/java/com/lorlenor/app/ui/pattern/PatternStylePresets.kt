/*
 * Holds a fixed list of thirteen style label strings that can be offered as presets.
 */
package com.lorlenor.app.ui.pattern

object PatternStylePresets {
    val ALL: List<String> = listOf(
        "背心",
        "短裤",
        "短袖",
        "开衫",
        "套头衫",
        "裙子",
        "围巾",
        "披肩",
        "袜子",
        "配饰",
        "玩具",
        "毯子",
        "居家用品"
    )
}
