/*
 * Estimates a cast-on stitch count and a total row count from a gauge given per 10 cm and garment
 * measurements, and returns them with four custom size entries and a note. Each measurement uses
 * the body value first, then the pattern value, then a fixed default.
 */
package com.lorlenor.shared.domain.service

import com.lorlenor.shared.domain.model.BodyMeasurement
import com.lorlenor.shared.domain.model.PatternSizeEntry
import kotlin.math.roundToInt

object ProjectSmartAdjust {

    fun compute(
        personalGaugeStitches: Double,
        personalGaugeRows: Double,
        body: BodyMeasurement?,
        patternBustCm: Double?,
        patternLengthCm: Double?,
        strands: Int?,
    ): SmartAdjustResult {
        // Gauge is given per 10 cm.
        val sts = personalGaugeStitches.coerceAtLeast(1.0)
        val rows = personalGaugeRows.coerceAtLeast(1.0)
        val stsPerCm = sts / 10.0
        val rowsPerCm = rows / 10.0
        // With no body and no pattern bust, 90 cm is used; the shoulder default below is 42% of
        // this bust.
        val bust = body?.bust ?: patternBustCm ?: 90.0
        val length = body?.torsoLength ?: patternLengthCm ?: 60.0
        val shoulder = body?.shoulder ?: bust * 0.42
        val sleeve = body?.armLength ?: 45.0
        // With bust 90 and 22 stitches per 10 cm, this gives 2.2 × 90 = 198 stitches. Both counts
        // are floored at 40.
        val castOn = (bust * stsPerCm).roundToInt().coerceAtLeast(40)
        val totalRows = (length * rowsPerCm).roundToInt().coerceAtLeast(40)
        val sizes = listOf(
            PatternSizeEntry("自定义", "${trim(bust)} cm", "胸围"),
            PatternSizeEntry("自定义", "${trim(length)} cm", "衣长"),
            PatternSizeEntry("自定义", "${trim(shoulder)} cm", "肩宽"),
            PatternSizeEntry("自定义", "${trim(sleeve)} cm", "袖长"),
        )
        val strandNote = if (strands != null && strands > 0) "（$strands 股）" else ""
        return SmartAdjustResult(
            castOn,
            totalRows,
            sizes,
            "按试片 ${sts}×${rows} /10cm$strandNote 与身材估算；请试片复核。",
        )
    }

    // Rounds to one decimal and drops a trailing ".0".
    private fun trim(v: Double): String {
        // Example: 45.25 gives 452.5, which rounds to 453 and shows as "45.3". 89.96 rounds to
        // 90.0 and shows as "90".
        val r = (v * 10).roundToInt() / 10.0
        return if (r == r.toLong().toDouble()) r.toLong().toString() else r.toString()
    }
}
