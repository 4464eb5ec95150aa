/*
 * Defines eight browse tabs, each pairing a constant with its Chinese display label.
 */
package com.lorlenor.app.ui.pattern

enum class PatternBrowseTab(val label: String) {
    All("全部"),
    Stash("待织清单"),
    Style("款式"),
    ColorFamily("色系"),
    Fiber("材质"),
    Audience("适用"),
    Designer("设计师"),
    Season("季节"),
}
