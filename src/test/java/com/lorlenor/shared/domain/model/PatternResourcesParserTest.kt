/*
 * Checks that OCR text yields a video link titled by its host, then a plain link, in text order.
 */
package com.lorlenor.shared.domain.model

import org.junit.Assert.assertEquals
import org.junit.Test

class PatternResourcesParserTest {
    @Test fun linksFoundInOcrTextRoundTripThroughStoredJson() {
        val found = PatternResourcesParser.extractFromOcrText("视频（https://www.bilibili.com/video/BV1x）。图解 https://example.com/p?a=\"1\".")
        assertEquals(listOf("video", "link"), found.map { it.kind })
        assertEquals("www.bilibili.com", found[0].title)
        // Writing the found list to JSON and parsing it back must give an equal list.
        assertEquals(found, PatternResourcesParser.parse(PatternResourcesParser.toJson(found)))
    }
}
