/*
 * Checks the codecs for JSON-backed fields: fiber parts round-trip through encode and decode,
 * display text and the primary fiber label, older plain-text fiber values are split into parts,
 * and string lists decode both as a call and as an extension.
 */
package com.lorlenor.shared.data.mapper

import com.lorlenor.shared.domain.model.FiberPart
import org.junit.Assert.assertEquals
import org.junit.Test

class JsonFieldCodecsTest {
    @Test fun fiberPartsRoundTripAndDisplay() {
        val stored = encodeFiberParts(listOf(FiberPart("美利奴羊毛", 70.0), FiberPart("尼龙", 30.0)))
        assertEquals(listOf(FiberPart("美利奴羊毛", 70.0), FiberPart("尼龙", 30.0)), decodeFiberParts(stored))
        assertEquals("美利奴羊毛 70% / 尼龙 30%", formatFiberDisplay(stored))
        // The primary label is the larger share, so 尼龙 at 87.5 wins over 棉 at 12.5 even though it
        // is listed second.
        assertEquals("尼龙", primaryFiberLabel(encodeFiberParts(listOf(FiberPart("棉", 12.5), FiberPart("尼龙", 87.5)))))
        // An empty part list encodes to an empty string, and an empty value has "—" as its label.
        assertEquals("", encodeFiberParts(emptyList()))
        assertEquals("—", primaryFiberLabel(""))
    }

    @Test fun legacyPlainTextFiberIsSplitIntoParts() {
        // Plain text is split on the full-width comma, and the percent may come before or after
        // the fiber name.
        assertEquals(listOf(FiberPart("羊毛", 60.0), FiberPart("羊驼", 40.0)), decodeFiberParts("羊毛60%，40% 羊驼"))
        // A name without a percent decodes as a single part at 0.0.
        assertEquals(listOf(FiberPart("马海毛", 0.0)), decodeFiberParts("马海毛"))
        assertEquals("马海毛", primaryFiberLabel("马海毛"))
    }

    @Test fun stringListsDecodeFromBothCallForms() {
        // A path containing quotes and a space survives the round trip.
        val stored = encodeJsonStringList(listOf("a/1.jpg", "b \"2\".png"))
        assertEquals(listOf("a/1.jpg", "b \"2\".png"), decodeJsonStringList(stored))
        assertEquals(listOf("a/1.jpg", "b \"2\".png"), stored.decodeJsonStringList())
        assertEquals("[]", encodeJsonStringList(emptyList()))
        assertEquals(emptyList<String>(), decodeJsonStringList(null))
        // Text that is not JSON decodes to an empty list instead of throwing.
        assertEquals(emptyList<String>(), "not json".decodeJsonStringList())
    }
}
