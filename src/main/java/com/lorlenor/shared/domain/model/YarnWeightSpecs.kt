/*
 * Maps yarn weight classes to Nm ranges using one fixed table, SPECS, whose entries also carry a
 * label, a needle-size string and a metres-per-100g string. weightFromNm first looks for an
 * inclusive range hit, then falls back to hard-coded thresholds for gaps. specOf and defaultNmFor
 * read the same table.
 */
package com.lorlenor.shared.domain.model

/**
 * 按 Nm（支数）区间推断 [YarnWeight]。
 */
object YarnWeightSpecs {
    /**
     * Ordered from finest (highest Nm) to thickest. Ranges are inclusive and don't overlap, which
     * leaves gaps such as 40–48 and 28–36 for the fallback in weightFromNm.
     */
    val SPECS: List<YarnWeightSpec> = listOf(
        YarnWeightSpec(YarnWeight.Lace, "蕾丝线", "1.5-2.5mm", 60.0, 100.0, "800-1200m/100g"),
        YarnWeightSpec(YarnWeight.Fingering, "细羊毛、袜线", "2.5-3.25mm", 48.0, 56.0, "360-450m/100g"),
        YarnWeightSpec(YarnWeight.Sport, "运动细绒", "3-4mm", 36.0, 40.0, "240-300m/100g"),
        YarnWeightSpec(YarnWeight.DK, "DK 中粗线", "4-5mm", 24.0, 28.0, "200-240m/100g"),
        YarnWeightSpec(YarnWeight.Worsted, "粗中绒", "4.5-5.5mm", 16.0, 20.0, "160-180m/100g"),
        YarnWeightSpec(YarnWeight.Aran, "阿兰粗线", "5.5-7mm", 12.0, 14.0, "120-140m/100g"),
        YarnWeightSpec(YarnWeight.Bulky, "粗棒针", "7-9mm", 8.0, 10.0, "80-100m/100g"),
    )

    /** 用户可选枚举（不含 Other）。 */
    val selectableWeights: List<YarnWeight> = SPECS.map { it.weight }

    /**
     * Returns null for Other or any weight not in SPECS, which also makes defaultNmFor return null
     * (DK gives (24+28)/2 = 26).
     */
    fun specOf(weight: YarnWeight): YarnWeightSpec? = SPECS.firstOrNull { it.weight == weight }

    /**
     * 由 Nm 推断重量。若落入区间之间的缝隙，用边界规则归入相邻的偏细档。
     */
    fun weightFromNm(nm: Double): YarnWeight {
        // Zero or negative input gives Other. NaN also reaches Other, because every comparison
        // below is false for it.
        if (nm <= 0) return YarnWeight.Other
        val hit = SPECS.firstOrNull { nm in it.nmLow..it.nmHigh }
        if (hit != null) return hit.weight
        // These thresholds are each thicker range's upper bound and aren't read from SPECS, so
        // they must be edited with it. For example, 45 gives Fingering, 7 gives Bulky, 6 or below
        // gives Other.
        return when {
            nm > 56.0 -> YarnWeight.Lace
            nm > 40.0 -> YarnWeight.Fingering
            nm > 28.0 -> YarnWeight.Sport
            nm > 20.0 -> YarnWeight.DK
            nm > 14.0 -> YarnWeight.Worsted
            nm > 10.0 -> YarnWeight.Aran
            nm > 6.0 -> YarnWeight.Bulky
            else -> YarnWeight.Other
        }
    }

    /** 该重量 Nm 区间的中点；无对应规格时为 null。 */
    fun defaultNmFor(weight: YarnWeight): Double? =
        specOf(weight)?.let { (it.nmLow + it.nmHigh) / 2 }
}
