/*
 * Read-only brand lookup that lists all brands or finds one by id, giving null when it is absent.
 */
package com.lorlenor.shared.data.brand

import com.lorlenor.shared.domain.model.Brand

interface BrandCatalog {
    fun listBrands(): List<Brand>
    fun getBrand(id: String): Brand?
}
