/*
 * Enumerates yarn browse groupings, each with a fixed Chinese label.
 */
package com.lorlenor.app.ui.yarn

enum class YarnBrowseTab(val label: String) {
    All("全部"),
    Location("位置"),
    Brand("品牌"),
    ColorFamily("色系"),
    Thickness("粗细"),
    Fiber("成分"),
    Channel("购买渠道"),
}
