/*
 * Checks that the stitch adjust engine turns body measurements, a garment ease choice and a gauge
 * into target sizes and suggested stitch and row counts.
 */
package com.lorlenor.shared.domain.service

import com.lorlenor.shared.domain.model.BodyMeasurement
import com.lorlenor.shared.domain.model.GarmentEaseId
import com.lorlenor.shared.domain.model.StitchAdjustInput
import org.junit.Assert.assertEquals
import org.junit.Test

class StitchAdjustEngineTest {
    /**
     * Builds a measurement with only bust and back length set and every other measure null.
     */
    private fun body(bust: Double?, backLength: Double?) = BodyMeasurement(
        "b", "me", "adult", null, null, bust, null, null, null, null, backLength,
        null, null, null, null, null, null, null, null, 0L,
    )

    @Test fun castOnIsRoundedUpToEvenAndRowsFollowTheTorso() {
        val r = StitchAdjustEngine.compute(StitchAdjustInput(body(90.0, 60.0), GarmentEaseId.PulloverRelaxed, 22.5, 30.0))
        // 90 + 10 ease = 100 cm at 2.25 st/cm = 225 -> 226; 60 cm at 3 rows/cm = 180.
        assertEquals(100.0, r.targetBustCm, 0.0)
        assertEquals(226, r.suggestedStitches)
        assertEquals(180, r.suggestedRows)
    }

    @Test fun vestLengthNeverGoesBelowFortyCm() {
        // A 42 cm back length becomes exactly 40 cm for a fitted vest, and a null bust still gives
        // a result.
        val r = StitchAdjustEngine.compute(StitchAdjustInput(body(null, 42.0), GarmentEaseId.VestFitted, 20.0, 20.0))
        assertEquals(40.0, r.targetLengthCm, 0.0)
    }
}
