/*
 * Holds four text labels of one needle row, named mm, us, uk and jp.
 */
package com.lorlenor.app.ui.tools

internal data class NeedleRow(
    val mm: String,
    val us: String,
    val uk: String,
    val jp: String,
)
