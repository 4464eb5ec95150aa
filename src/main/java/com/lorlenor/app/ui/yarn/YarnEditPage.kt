/*
 * Fixed set of yarn edit pages, ordered by declaration, each with a label.
 */
package com.lorlenor.app.ui.yarn

/**
 * 编辑纱线详情的内页定义，[label] 为页面显示名称。
 */
enum class YarnEditPage(val label: String) {
    Basic("基本"),
    Specs("规格"),
    More("其它"),
}
