/*
 * Picks yarns from an inventory that resemble a given yarn by name, thickness or colour family,
 * skips the yarn itself by id, and returns at most limit of them. Thickness matches are sorted
 * nearest first. Colour matches put exact colour-name matches ahead of others from the same
 * family.
 */
package com.lorlenor.shared.domain.service

import com.lorlenor.shared.domain.model.Yarn
import com.lorlenor.shared.domain.model.YarnColorPalette
import com.lorlenor.shared.domain.model.YarnWeight
import kotlin.math.abs

object SimilarYarnFinder {

    fun find(
        current: Yarn,
        inventory: List<Yarn>,
        mode: SimilarYarnMode,
        limit: Int = 20,
    ): List<Yarn> {
        val candidates = inventory.filter { it.id != current.id }
        val filtered = when (mode) {
            SimilarYarnMode.SameName ->
                candidates.filter { it.name.equals(current.name, ignoreCase = true) }
            SimilarYarnMode.SimilarThickness ->
                candidates
                    .filter { isSimilarThickness(current.weight, it.weight, current.nmValue, it.nmValue) }
                    .sortedBy { thicknessDistance(current.weight, it.weight, current.nmValue, it.nmValue) }
            SimilarYarnMode.SimilarColorFamily -> {
                val family = YarnColorPalette.familyOrderOf(current.colorName)
                candidates
                    .filter {
                        YarnColorPalette.familyOrderOf(it.colorName) == family ||
                            it.colorName.equals(current.colorName, ignoreCase = true)
                    }
                    .sortedBy { if (it.colorName.equals(current.colorName, ignoreCase = true)) 0 else 1 }
            }
        }
        return filtered.take(limit)
    }

    private fun isSimilarThickness(
        a: YarnWeight,
        b: YarnWeight,
        nmA: Double?,
        nmB: Double?,
    ): Boolean {
        // Weights one ordinal step apart count as similar. So do nm values within 4.0 of each
        // other, even when the weights are further apart.
        if (a == b) return true
        val diff = abs(a.ordinal - b.ordinal)
        if (diff <= 1) return true
        if (nmA != null && nmB != null && abs(nmA - nmB) <= 4.0) return true
        return false
    }

    private fun thicknessDistance(
        a: YarnWeight,
        b: YarnWeight,
        nmA: Double?,
        nmB: Double?,
    ): Double {
        val ord = abs(a.ordinal - b.ordinal).toDouble()
        // Example: weights two steps apart with nm 12 and 16 give 2 + 0.4 = 2.4. When either nm
        // value is missing, only the weight distance counts.
        val nm = if (nmA != null && nmB != null) abs(nmA - nmB) / 10.0 else 0.0
        return ord + nm
    }
}
