/*
 * Matches yarn library products against a free-text query and an optional structured filter. The
 * filter check runs the text match first, then rejects on each criterion that is set, so null
 * criteria never narrow results.
 */
package com.lorlenor.app.ui.tools

import com.lorlenor.shared.domain.model.YarnColorPalette
import com.lorlenor.shared.domain.model.YarnLibProduct
import kotlin.math.abs

fun yarnLibProductMatches(product: YarnLibProduct, q: String): Boolean {
    val key = q.trim()
    if (key.isEmpty()) return true
    if (product.name.contains(key, ignoreCase = true)) return true
    product.nameZh?.let { if (it.contains(key, ignoreCase = true)) return true }
    if (product.id.contains(key, ignoreCase = true)) return true
    if (product.brand.contains(key, ignoreCase = true)) return true
    if (product.aliases.any { it.contains(key, ignoreCase = true) }) return true
    product.notes?.let { if (it.contains(key, ignoreCase = true)) return true }
    if (product.fiberParts.any { it.type.contains(key, ignoreCase = true) }) return true
    // As a last check, fibers are joined into text such as "wool 80% nylon 20%", so a query like
    // "80%" can match.
    val fiberText = product.fiberParts.joinToString(" ") { part ->
        "${part.type} ${part.percent.toInt()}%"
    }
    return fiberText.contains(key, ignoreCase = true)
}

fun yarnLibProductMatchesFilter(
    product: YarnLibProduct,
    filter: YarnLibSearchFilter,
): Boolean {
    if (!yarnLibProductMatches(product, filter.query)) return false
    filter.fiberType?.let { f ->
        if (product.fiberParts.none { it.type.equals(f, ignoreCase = true) }) return false
    }
    filter.weight?.let { w ->
        if (product.weight != w) return false
    }
    filter.colorName?.let { c ->
        val fam = YarnColorPalette.familyOrderOf(c)
        // A color matches by name substring or by sharing the query's palette family order.
        val hit = product.colors.any { entry ->
            entry.name.contains(c, ignoreCase = true) ||
                YarnColorPalette.familyOrderOf(entry.name) == fam
        }
        if (!hit) return false
    }
    filter.needleMm?.let { n ->
        val g = product.gaugeNeedleMm ?: return false
        // The needle size allows 0.26 mm either way: a 4.0 filter accepts 3.75 or 4.25 but not
        // 3.5. Products with no gauge needle are rejected once this filter is set.
        if (abs(g - n) > 0.26) return false
    }
    return true
}
