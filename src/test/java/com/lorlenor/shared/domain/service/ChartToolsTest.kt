/*
 * Checks the colourwork quantizer on a two-colour image, and the smart adjust falling back to the
 * pattern's own sizes when no body measurement is given.
 */
package com.lorlenor.shared.domain.service

import com.lorlenor.shared.domain.model.ArgbImage
import com.lorlenor.shared.domain.service.chart.ColorworkQuantizer
import org.junit.Assert.assertEquals
import org.junit.Test

class ChartToolsTest {
    @Test fun colorworkGridSplitsATwoColourImage() {
        val red = 0xFFCC0000.toInt()
        val blue = 0xFF0000CC.toInt()
        // The left four pixels of each 8-pixel row are red and the right four blue.
        val image = ArgbImage(8, 8, IntArray(64) { if (it % 8 < 4) red else blue })
        val chart = ColorworkQuantizer.build(image, columns = 4, rows = 4, colorCount = 2, title = "t")
        assertEquals(setOf(red, blue), chart.palette.toSet())
        // Downscaled to 4 by 4, every row reads two red then two blue; index it maps to column it
        // % 4 and row it / 4.
        assertEquals(List(4) { listOf(red, red, blue, blue) }.flatten(), (0 until 16).map { chart.colorAt(it % 4, it / 4) })
    }

    @Test fun smartAdjustUsesPatternSizesWhenThereIsNoBody() {
        val r = ProjectSmartAdjust.compute(22.0, 30.0, body = null, patternBustCm = 96.0, patternLengthCm = null, strands = 2)
        // 96 cm at 2.2 st/cm = 211.2 -> 211; default 60 cm at 3 rows/cm = 180.
        assertEquals(211, r.castOnStitches)
        assertEquals(180, r.knitRows)
        assertEquals("40.3 cm", r.diagramSizes.single { it.measure == "肩宽" }.value)
    }
}
