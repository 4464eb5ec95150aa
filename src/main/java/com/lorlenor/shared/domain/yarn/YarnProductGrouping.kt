package com.lorlenor.shared.domain.yarn

import com.lorlenor.shared.data.mapper.primaryFiberLabel
import com.lorlenor.shared.domain.model.ThicknessMode
import com.lorlenor.shared.domain.model.Yarn
import com.lorlenor.shared.domain.model.YarnWeightSpecs

/**
 * Stable key for same catalog product + thickness prefs (Nm2: ply; Western: weight band).
 */
fun yarnProductKey(yarn: Yarn): String {
    // A null brand keys the same as a blank one, so both group together.
    val brand = yarn.brand?.trim()?.lowercase().orEmpty()
    val name = yarn.name.trim().lowercase()
    val fiber = yarn.fiber.trim().lowercase()
    val thickness = when (yarn.thicknessMode) {
        // Nm yarns with no nmValue all key as "nm:0" and group together.
        ThicknessMode.Nm -> "nm:${yarn.nmValue ?: 0}"
        else -> "w:${yarn.weight.name}"
    }
    return "$brand|$name|$fiber|$thickness"
}

fun yarnThicknessLabel(yarn: Yarn): String {
    val nm = yarn.nmValue
    if (yarn.thicknessMode == ThicknessMode.Nm && nm != null) {
        val plyInt = nm.toLong()
        // Whole plies print without a decimal: 2.0 gives "Nm2/2", 2.5 gives "Nm2/2.5".
        val display = if (nm == plyInt.toDouble()) plyInt.toString() else nm.toString()
        return "Nm2/$display"
    }
    val spec = YarnWeightSpecs.specOf(yarn.weight)
    // Weights with no spec fall back to the enum name.
    return spec?.labelZh ?: yarn.weight.name
}

/**
 * [expandedKeys] only affects multi-item groups; single-instance products always [YarnListEntry.Single].
 * With [keepOrder] (a sort was chosen) the list's order stays: each group stands where its first
 * member falls and keeps its members in that order.
 */
fun groupYarnsForList(yarns: List<Yarn>, expandedKeys: Set<String>, keepOrder: Boolean = false): List<YarnListEntry> {
    if (yarns.isEmpty()) return emptyList()
    val groups = yarns.groupBy(::yarnProductKey)
    // Otherwise groups are ordered by their newest member; the sort is stable, so ties keep
    // first-seen order.
    val sorted = if (keepOrder) groups.values else groups.values.sortedByDescending { list -> list.maxOf { it.updatedAt } }
    return sorted.flatMap { groupYarns ->
        if (groupYarns.size == 1) {
            listOf(YarnListEntry.Single(groupYarns.single()))
        } else {
            val sortedYarns = if (keepOrder) groupYarns else groupYarns.sortedByDescending { it.updatedAt }
            val representative = sortedYarns.first()
            // This equals the groupBy key, since every member shares it.
            val key = yarnProductKey(representative)
            val group = YarnProductGroup(
                key = key,
                nameLabel = representative.name.trim().ifBlank {
                    // A blank name falls back to the brand, then to a fixed placeholder.
                    representative.brand?.takeIf { it.isNotBlank() } ?: "未命名"
                },
                fiberLabel = primaryFiberLabel(representative.fiber),
                thicknessLabel = yarnThicknessLabel(representative),
                brandLabel = representative.brand?.trim().orEmpty(),
                yarns = sortedYarns
            )
            val expanded = key in expandedKeys
            listOf(YarnListEntry.ProductGroup(group, expanded))
        }
    }
}
