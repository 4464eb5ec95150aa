/*
 * Maps a free-text brand and yarn name to a library product by comparing sets of normalized keys.
 * matchYarnLibProduct builds these sets for each product with vendorKeys and productNameKeys, and
 * tries an exact pass before a substring pass.
 */
package com.lorlenor.shared.domain.yarnlib

import com.lorlenor.shared.domain.model.YarnLibProduct
import com.lorlenor.shared.domain.model.YarnLibVendor
import java.util.LinkedHashSet

/** id / 简写 / 中文别名 — 品牌比较用确定 alias，不用猜。 */
private val EXTRA_BRAND_ALIASES: Map<String, Set<String>> = mapOf(
    "moro" to setOf("moro", "oro", "内蒙古兆君"),
    "topline" to setOf("topline", "康宝莱", "kangbaolai"),
    "consinee" to setOf("consinee", "康赛妮", "kangseini"),
    "malabrigo" to setOf("malabrigo"),
    "isager" to setOf("isager"),
    "woolfolk" to setOf("woolfolk"),
)

/**
 * Lowercases the text and keeps only a-z, 0-9 and CJK ideographs, so "Malabrigo Rios!" becomes
 * "malabrigorios"; text made only of punctuation becomes empty.
 */
fun normalizeKey(raw: String): String =
    raw.lowercase()
        .replace('（', '(').replace('）', ')')
        .replace(Regex("[^a-z0-9\u4e00-\u9fff]+"), "")

fun vendorKeys(vendor: YarnLibVendor, productBrand: String): Set<String> {
    val keys = LinkedHashSet<String>()
    listOf(vendor.id, vendor.name, vendor.nameZh, productBrand).forEach { raw ->
        if (!raw.isNullOrBlank()) keys.add(normalizeKey(raw))
    }
    EXTRA_BRAND_ALIASES[vendor.id]?.let(keys::addAll)
    // Empty keys are dropped because in the loose pass every brand key contains an empty key, so
    // it would match any input.
    return keys.filter { it.isNotEmpty() }.toSet()
}

fun productNameKeys(product: YarnLibProduct): Set<String> {
    val keys = LinkedHashSet<String>()
    listOf(product.name, product.nameZh, product.id).forEach { raw ->
        if (!raw.isNullOrBlank()) keys.add(normalizeKey(raw))
    }
    product.aliases.forEach { keys.add(normalizeKey(it)) }
    val id = product.id
    val prefix = "${product.vendorId}-"
    // A product ID prefixed with its vendor ID also adds the remainder as a key, so "moro-xyz"
    // under vendor "moro" adds "xyz".
    if (id.startsWith(prefix)) keys.add(normalizeKey(id.removePrefix(prefix)))
    return keys.filter { it.isNotEmpty() }.toSet()
}

/**
 * 品牌+名称反查 Yarn Library 产品。先精确 key（多个命中取名称最短者），再宽松兜底（唯一命中才返回）。
 * 找不到就 null。
 */
fun matchYarnLibProduct(
    brand: String,
    name: String,
    vendors: List<YarnLibVendor>,
    products: List<YarnLibProduct>,
): YarnLibProduct? {
    val brandKey = normalizeKey(brand)
    val nameKey = normalizeKey(name)
    // Input that normalizes to empty matches nothing.
    if (brandKey.isEmpty() || nameKey.isEmpty()) return null
    val vendorById = vendors.associateBy { it.id }

    val exact = products.filter { product ->
        val vendor = vendorById[product.vendorId] ?: return@filter false
        vendorKeys(vendor, product.brand).contains(brandKey) &&
            productNameKeys(product).contains(nameKey)
    }
    if (exact.size == 1) return exact.first()
    // With several exact hits the shortest name wins, and on a tie minByOrNull keeps the first in
    // products order.
    if (exact.size > 1) return exact.minByOrNull { it.name.length }

    val loose = products.filter { product ->
        val vendor = vendorById[product.vendorId] ?: return@filter false
        val brands = vendorKeys(vendor, product.brand)
        val names = productNameKeys(product)
        // Brand keys may contain the input or be contained by it; names must be equal, or related
        // by substring either way once the input name has three or more characters.
        brands.any { it.contains(brandKey) || brandKey.contains(it) } &&
            names.any { n ->
                n == nameKey ||
                    (nameKey.length >= 3 && (n.contains(nameKey) || nameKey.contains(n)))
            }
    }
    // An ambiguous loose result gives null rather than a guess.
    return loose.singleOrNull()
}
