/*
 * Read-only view of a yarn library: vendors and their products, lookups by ID or by brand and
 * name, suggestion lists, a status, a reload, and a revision number exposed as a StateFlow.
 */
package com.lorlenor.shared.domain.yarnlib

import com.lorlenor.shared.domain.model.YarnLibProduct
import com.lorlenor.shared.domain.model.YarnLibStatus
import com.lorlenor.shared.domain.model.YarnLibVendor
import kotlinx.coroutines.flow.StateFlow

interface YarnLibCatalog {
    val revision: StateFlow<Int>
    fun listVendors(): List<YarnLibVendor>
    fun listProducts(vendorId: String): List<YarnLibProduct>

    /**
     * The default collects every vendor's products in listVendors order, calling listProducts once
     * per vendor.
     */
    fun listAllProducts(): List<YarnLibProduct> = listVendors().flatMap { listProducts(it.id) }

    /** 按厂商 ID + 产品 ID 直查。 */
    fun getProduct(vendorId: String, productId: String): YarnLibProduct?

    /** 按品牌+纱名查找产品。 */
    fun findProduct(brand: String, name: String): YarnLibProduct?
    fun getVendor(id: String): YarnLibVendor?
    fun suggestBrands(): List<String>
    fun suggestNames(brand: String): List<String>
    fun status(): YarnLibStatus
    fun reload()
}
