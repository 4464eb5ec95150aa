/*
 * Fixed, ordered fiber-type names; OTHER is both a standalone constant and the last entry of ALL.
 */
package com.lorlenor.shared.domain.model

object FiberTypes {
    const val OTHER: String = "其它"

    val ALL: List<String> = listOf(
        "羊毛",
        "羊绒",
        "貂绒",
        "牦牛绒",
        "狐狸绒",
        "羊驼",
        "马海",
        "真丝",
        "亚麻",
        "和纸",
        "尼龙",
        "锦纶",
        "亮片",
        "棉",
        "骆驼",
        OTHER,
    )
}
