/*
 * Turns body measurements, an ease choice and gauge into a target bust, a target length, an even
 * stitch count and a row count, plus a Chinese advisory note.
 */
package com.lorlenor.shared.domain.service

import com.lorlenor.shared.domain.model.GarmentEaseId
import com.lorlenor.shared.domain.model.StitchAdjustInput
import com.lorlenor.shared.domain.model.StitchAdjustResult
import kotlin.math.roundToInt

object StitchAdjustEngine {
    fun compute(input: StitchAdjustInput): StitchAdjustResult {
        val bust = input.body.bust ?: 90.0
        val ease = input.bustEaseOverrideCm
            ?: ((input.easeId.bustEaseMinCm + input.easeId.bustEaseMaxCm) / 2.0)
        val targetBust = bust + ease
        val torso = input.body.torsoLength ?: 60.0
        val targetLength = input.lengthOverrideCm ?: when (input.easeId) {
            GarmentEaseId.PulloverRelaxed -> torso
            // For a fitted vest the length is 4 cm shorter but never below 40; a 42 cm torso gives
            // 40.
            GarmentEaseId.VestFitted -> (torso - 4.0).coerceAtLeast(40.0)
        }
        val stPerCm = input.stitchesPer10cm / 10.0
        val rowPerCm = input.rowsPer10cm / 10.0
        var stitches = (targetBust * stPerCm).roundToInt()
        // Odd counts go up to even: 95 cm at 2.3 st/cm gives 218.5, which rounds to 219 and then
        // becomes 220.
        if (stitches % 2 != 0) stitches += 1
        val rows = (targetLength * rowPerCm).roundToInt()
        return StitchAdjustResult(
            targetBust,
            targetLength,
            stitches,
            rows,
            "基于 ${input.easeId.labelZh}，胸围放松约 ${ease}cm；建议值供参考，请结合花样循环与试片。",
        )
    }
}
