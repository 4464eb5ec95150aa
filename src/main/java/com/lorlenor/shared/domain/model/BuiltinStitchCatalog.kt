/*
 * Looks up stitch entries in a shared list by id, by name or by alias. An id with no direct match
 * is translated through a fixed table of older ids and searched once more. Quick picks resolve
 * through that same lookup, and free-text matching and category listing scan the whole list on
 * each call.
 */
package com.lorlenor.shared.domain.model

object BuiltinStitchCatalog {

    /**
     * Read only after a direct id search fails, and followed for one hop only: if the target id is
     * also absent from ALL, the lookup returns null.
     */
    private val legacyIdMap = mapOf(
        "k"      to "cyc-knit",
        "p"      to "cyc-purl-dash",
        "yo"     to "cyc-yarn-over",
        "k2tog"  to "cyc-k2tog",
        "ssk"    to "cyc-ssk",
        "m1"     to "cyc-m1-knit-m",
        "cable"  to "cyc-cable-v2-4-rc",
        // 旧 CYC_ID → 当前 ID
        "cyc-purl"          to "cyc-purl-dash",
        "cyc-yo"            to "cyc-yarn-over",
        "cyc-m1-knit"       to "cyc-m1-knit-m",
        "cyc-m1-purl"       to "cyc-m1-purl-p",
        "cyc-p2tog"         to "cyc-p2tog-triangle",
        "cyc-p1-tbl"        to "cyc-p1-tbl-loop",
        "cyc-bobble"        to "cyc-bobble-b",
        // 旧 CYC_ID → 变体 ID
        "cyc-cable-rc"      to "cyc-cable-v2-4-rc",
        "cyc-cable-lc"      to "cyc-cable-v2-4-lc",
        "cyc-cable-1-1-rc"  to "cyc-cable-v1-1-1-rc",
        "cyc-cable-1-1-lc"  to "cyc-cable-v1-1-1-lc",
        "cyc-cast-on"       to "cyc-cast-on-u",
        // 旧 AY4100 编码 → CYC_ID
        "ay4100-sc"         to "cyc-sc-plus",
        "ay4100-dc"         to "cyc-dc",
        "ay4100-hdc"        to "cyc-hdc",
        "ay4100-tr"         to "cyc-tr",
        "ay4100-chain"      to "cyc-chain",
        "ay4100-slst"       to "cyc-slip-stitch",
    )

    /**
     * Refers to the same list as CycSvgStitchCatalog.ALL; no copy is made here.
     */
    val ALL: List<StitchInfo> = CycSvgStitchCatalog.ALL

    val QUICK_PICK_IDS = listOf(
        "cyc-knit", "cyc-purl-dash", "cyc-yarn-over", "cyc-k2tog",
        "cyc-ssk", "cyc-m1-knit-m", "cyc-cable-v2-4-rc", "cyc-sc-plus",
        "cyc-dc", "cyc-chain",
    )

    /**
     * Results keep the order of QUICK_PICK_IDS and drop any id that finds nothing, so fewer than
     * ten may come back.
     */
    fun quickPickStitches(): List<StitchInfo> =
        QUICK_PICK_IDS.mapNotNull { findById(it) }

    /**
     * Given "cyc-purl" with no entry under that id, the table yields "cyc-purl-dash", and that id
     * is searched instead.
     */
    fun findById(id: String): StitchInfo? =
        ALL.firstOrNull { it.id == id } ?: legacyIdMap[id]?.let { mapped -> ALL.firstOrNull { it.id == mapped } }

    /**
     * Every entry's nameZh is checked before any alias, so a name match beats an alias on an
     * earlier entry.
     */
    fun findByNameOrAlias(name: String): StitchInfo? =
        ALL.firstOrNull { it.nameZh.equals(name, ignoreCase = true) }
            ?: ALL.firstOrNull { stitch -> stitch.aliases.any { alias -> alias.equals(name, ignoreCase = true) } }

    /**
     * 优先返回 imageUrl，为 null 时回退到 symbolUrl。
     */
    fun StitchInfo.displaySymbolUrl(): String? = imageUrl ?: symbolUrl

    /**
     * 返回名称或别名出现在文本中的符号（忽略大小写），按 id 去重。
     */
    fun matchInText(text: String): List<StitchInfo> {
        if (text.isBlank()) return emptyList()
        // Blank keys are skipped because contains("") is always true and would match every stitch;
        // distinctBy keeps the first entry per id in list order.
        return ALL.filter { stitch ->
            listOf(stitch.nameZh).plus(stitch.aliases).any { key ->
                key.isNotBlank() && text.contains(key, ignoreCase = true)
            }
        }.distinctBy { it.id }
    }

    /**
     * 获取所有唯一分类（看 category）
     */
    fun categories(): List<String> =
        ALL.mapNotNull { it.category }.distinct()
}
