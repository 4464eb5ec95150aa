/*
 * Unit tests for two route helpers. keepsBottomBar decides whether the bottom bar stays visible on
 * a route. topLevelOf maps a route to the tab it belongs to, or to null.
 */
package com.lorlenor.app.navigation

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RoutesTest {
    @Test
    fun bottomBarStaysOnTabRootsYarnDetailAndToolsMeBrandPages() {
        assertTrue(keepsBottomBar(Routes.YARN))
        assertTrue(keepsBottomBar(Routes.yarnDetail("y1")))
        assertTrue(keepsBottomBar(Routes.BRAND_LIST))
        assertTrue(keepsBottomBar(Routes.brandDetail("b1")))
        assertTrue(keepsBottomBar(Routes.PRO_UPGRADE))
        // Yarn detail keeps the bar, but the yarn edit page, here opened with a barcode, hides it.
        assertFalse(keepsBottomBar(Routes.yarnEdit(barcode = "123")))
        assertFalse(keepsBottomBar(Routes.patternDetail("p1")))
        // With no current route at all, the bar is hidden.
        assertFalse(keepsBottomBar(null))
    }

    @Test
    fun topLevelOfMapsPagesToTheirTab() {
        assertEquals(TopLevelDestination.Pattern, topLevelOf(Routes.patternEdit("1")))
        assertEquals(TopLevelDestination.Tools, topLevelOf(Routes.brandDetail("b1")))
        assertEquals(TopLevelDestination.Project, topLevelOf(Routes.projectCreate(yarnIds = listOf("a", "b"))))
        assertEquals(TopLevelDestination.Me, topLevelOf(Routes.aboutDoc("privacy")))
        // Scanning belongs to no tab.
        assertNull(topLevelOf(Routes.SCAN))
        // Round trip: each tab's root route maps back to that same tab.
        TopLevelDestination.entries.forEach { assertEquals(it, topLevelOf(it.topLevelRoute())) }
    }
}
