/*
 * Holds a fixed list of named yarn colour swatches grouped into numbered colour families. It maps
 * a colour name to its family number and a family number to a label. A lookup runs from findByName
 * to familyOrderOf to familyLabel, so an unknown name becomes 99 and then the label "其它".
 */
package com.lorlenor.shared.domain.model

object YarnColorPalette {
    /**
     * Holds 53 swatches in ascending familyOrder from 0 to 12, and each nameZh appears once, so
     * the first match in findByName is the only one.
     */
    val ALL: List<YarnColorSwatch> = listOf(
        // familyOrder 0: 白/米 (5)
        YarnColorSwatch("米白",   "#F5F0E6", 0),
        YarnColorSwatch("乳白",   "#FFFAF0", 0),
        YarnColorSwatch("牙白",   "#FFF8DC", 0),
        YarnColorSwatch("米驼",   "#E8D5B7", 0),
        YarnColorSwatch("奶油",   "#FFFDD0", 0),
        // familyOrder 1: 灰 (5)
        YarnColorSwatch("浅灰",   "#D0D0D0", 1),
        YarnColorSwatch("中灰",   "#8A8A8A", 1),
        YarnColorSwatch("深灰",   "#4A4A4A", 1),
        YarnColorSwatch("银灰",   "#C0C4C8", 1),
        YarnColorSwatch("雾灰",   "#B0B8C0", 1),
        // familyOrder 2: 黑 (2)
        YarnColorSwatch("黑色",   "#1A1A1A", 2),
        YarnColorSwatch("炭黑",   "#2B2B2B", 2),
        // familyOrder 3: 蓝 (6)
        YarnColorSwatch("藏青",   "#1B2A4A", 3),
        YarnColorSwatch("宝蓝",   "#1E4DB7", 3),
        YarnColorSwatch("天蓝",   "#6EB5FF", 3),
        YarnColorSwatch("雾蓝",   "#8AA4C8", 3),
        YarnColorSwatch("靛蓝",   "#27408B", 3),
        YarnColorSwatch("牛仔蓝", "#5B7C99", 3),
        // familyOrder 4: 青 (4)
        YarnColorSwatch("湖蓝",   "#2AA8A8", 4),
        YarnColorSwatch("青绿",   "#3D8B7A", 4),
        YarnColorSwatch("薄荷",   "#98D7C2", 4),
        YarnColorSwatch("松绿",   "#4F9A8F", 4),
        // familyOrder 5: 绿 (4)
        YarnColorSwatch("草绿",   "#5B8C3E", 5),
        YarnColorSwatch("墨绿",   "#1F4D2C", 5),
        YarnColorSwatch("橄榄绿", "#6B8E23", 5),
        YarnColorSwatch("苔绿",   "#8A9A5B", 5),
        // familyOrder 6: 黄 (4)
        YarnColorSwatch("芥末",   "#C5A32E", 6),
        YarnColorSwatch("姜黄",   "#E0B84A", 6),
        YarnColorSwatch("鹅黄",   "#F5E050", 6),
        YarnColorSwatch("柠檬",   "#F0E68C", 6),
        // familyOrder 7: 橙 (3)
        YarnColorSwatch("橙色",   "#E07A2F", 7),
        YarnColorSwatch("珊瑚",   "#FF7F50", 7),
        YarnColorSwatch("杏橙",   "#FFB07C", 7),
        // familyOrder 8: 红 (4)
        YarnColorSwatch("砖红",   "#B54A3A", 8),
        YarnColorSwatch("酒红",   "#7A1F2B", 8),
        YarnColorSwatch("大红",   "#C41E3A", 8),
        YarnColorSwatch("番茄红", "#E74C3C", 8),
        // familyOrder 9: 粉 (5)
        YarnColorSwatch("玫红",   "#C23A6B", 9),
        YarnColorSwatch("粉色",   "#F0A3B8", 9),
        YarnColorSwatch("藕荷",   "#C9A9B8", 9),
        YarnColorSwatch("豆沙",   "#C08081", 9),
        YarnColorSwatch("蜜桃",   "#FFDAB9", 9),
        // familyOrder 10: 紫 (4)
        YarnColorSwatch("紫色",   "#6B3FA0", 10),
        YarnColorSwatch("茄紫",   "#8E4585", 10),
        YarnColorSwatch("薰衣草", "#B39EB5", 10),
        YarnColorSwatch("葡萄紫", "#6C3483", 10),
        // familyOrder 11: 棕 (5)
        YarnColorSwatch("咖啡",   "#5C3A21", 11),
        YarnColorSwatch("驼棕",   "#A67B5B", 11),
        YarnColorSwatch("卡其",   "#C3B091", 11),
        YarnColorSwatch("巧克力", "#4E2A1E", 11),
        YarnColorSwatch("栗棕",   "#8B4513", 11),
        // familyOrder 12: 多彩 (2)
        YarnColorSwatch("多彩",   "#9B59B6", 12),
        YarnColorSwatch("渐变",   "#E67E22", 12),
    )

    /**
     * Trims only the query, then requires the whole name to match; ignoreCase affects only cased
     * letters, so the Chinese names here compare exactly. For example, " 米白 " becomes "米白" and
     * returns the swatch with familyOrder 0, while "米" matches nothing and returns null.
     */
    fun findByName(name: String): YarnColorSwatch? =
        ALL.find { it.nameZh.equals(name.trim(), ignoreCase = true) }

    /**
     * Returns 99 for any name not in ALL, which is above every listed family, so unknown colours
     * come after family 12 when ordered by this number.
     */
    fun familyOrderOf(colorName: String): Int = findByName(colorName)?.familyOrder ?: 99

    /**
     * Labels for 0 to 12 match the family comments in ALL; any other number, including the 99 from
     * familyOrderOf, gives "其它".
     */
    fun familyLabel(order: Int): String = when (order) {
        0 -> "白/米"
        1 -> "灰"
        2 -> "黑"
        3 -> "蓝"
        4 -> "青"
        5 -> "绿"
        6 -> "黄"
        7 -> "橙"
        8 -> "红"
        9 -> "粉"
        10 -> "紫"
        11 -> "棕"
        12 -> "多彩"
        else -> "其它"
    }
}
