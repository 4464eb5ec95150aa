/*
 * Checks that a brand and product name as a user types them match one yarn library product, and
 * that ambiguous or unknown input gives null.
 */
package com.lorlenor.shared.domain.yarnlib

import com.lorlenor.shared.domain.model.YarnLibProduct
import com.lorlenor.shared.domain.model.YarnLibVendor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class YarnLibMatcherTest {
    /**
     * Builds a product with only id, vendor id, names and brand set.
     */
    private fun product(id: String, name: String, nameZh: String? = null) = YarnLibProduct(
        id, "consinee", name, nameZh, "Consinee", null, emptyList(), null, null, null, null,
        null, null, null, null, null, null, null, emptyList(), emptyList(),
    )
    private val vendors = listOf(YarnLibVendor("consinee", "Consinee", "康赛妮", dirPath = "/lib/consinee"))
    private val products = listOf(product("consinee-super-fine-merino", "Super Fine Merino", "超细美利奴"), product("consinee-merino-silk", "Merino Silk"))

    @Test fun findsProductByBrandAliasAndNameVariant() {
        assertEquals("consinee-super-fine-merino", matchYarnLibProduct("康赛妮", "超细美利奴", vendors, products)?.id)
        // Brand case and a hyphenated name still match.
        assertEquals("consinee-merino-silk", matchYarnLibProduct("CONSINEE", "merino-silk", vendors, products)?.id)
        // "merino" loosely matches both products, so it is ambiguous.
        assertNull(matchYarnLibProduct("consinee", "merino", vendors, products))
        // An unknown brand gives null even when the product name matches exactly.
        assertNull(matchYarnLibProduct("Drops", "Merino Silk", vendors, products))
    }
}
