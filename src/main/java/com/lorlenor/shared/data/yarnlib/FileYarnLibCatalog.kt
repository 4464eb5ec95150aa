package com.lorlenor.shared.data.yarnlib

import com.lorlenor.shared.domain.model.YarnLibProduct
import com.lorlenor.shared.domain.model.YarnLibStatus
import com.lorlenor.shared.domain.model.YarnLibVendor
import com.lorlenor.shared.domain.yarnlib.YarnLibCatalog
import com.lorlenor.shared.domain.yarnlib.matchYarnLibProduct
import com.lorlenor.shared.platform.AppFileStore
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Reads [YarnLibCatalog] from the vendor folders under the app's yarnlib directory.
 */
class FileYarnLibCatalog(
    private val fileStore: AppFileStore,
) : YarnLibCatalog {

    private val _revision = MutableStateFlow(0)
    override val revision: StateFlow<Int> = _revision.asStateFlow()

    private var vendors: List<YarnLibVendor> = emptyList()
    private var products: List<YarnLibProduct> = emptyList()
    private var productsByVendor: Map<String, List<YarnLibProduct>> = emptyMap()

    init {
        // Loads at construction, so a new catalog already holds data.
        reload()
    }

    override fun status(): YarnLibStatus = YarnLibStatus(
        available = vendors.isNotEmpty(),
        vendorCount = vendors.size,
        productCount = products.size,
        colorCount = products.sumOf { it.colors.size },
        root = fileStore.yarnlibDir(),
    )

    override fun listVendors(): List<YarnLibVendor> = vendors

    override fun getVendor(id: String): YarnLibVendor? = vendors.firstOrNull { it.id == id }

    override fun listProducts(vendorId: String): List<YarnLibProduct> =
        productsByVendor[vendorId].orEmpty()

    override fun listAllProducts(): List<YarnLibProduct> = products

    override fun getProduct(vendorId: String, productId: String): YarnLibProduct? =
        products.firstOrNull { it.vendorId == vendorId && it.id == productId }

    override fun findProduct(brand: String, name: String): YarnLibProduct? =
        matchYarnLibProduct(brand, name, vendors, products)

    override fun suggestBrands(): List<String> {
        // A non-blank nameZh is preferred over name. Duplicates across vendors and products
        // collapse to one entry.
        val fromVendors = vendors.map { it.nameZh?.takeIf { s -> s.isNotBlank() } ?: it.name }
        val fromProducts = products.map { it.brand }
        return (fromVendors + fromProducts).distinct().sorted()
    }

    override fun suggestNames(brand: String): List<String> {
        if (brand.isBlank()) {
            return products.map { it.nameZh?.takeIf { s -> s.isNotBlank() } ?: it.name }
                .distinct()
                .sorted()
        }
        val vendorIds = vendors
            .filter { v -> products.any { p -> p.vendorId == v.id && matchYarnLibProduct(brand, p.name, listOf(v), listOf(p)) != null } }
            .map { it.id }
            .toSet()
        // When the brand matches no vendor, names from every product are offered instead of none.
        val pool = if (vendorIds.isNotEmpty()) {
            products.filter { it.vendorId in vendorIds }
        } else {
            products
        }
        return pool.map { it.nameZh?.takeIf { s -> s.isNotBlank() } ?: it.name }
            .distinct()
            .sorted()
    }

    override fun reload() {
        val root = File(fileStore.yarnlibDir())
        val loadedVendors = mutableListOf<YarnLibVendor>()
        val loadedProducts = mutableListOf<YarnLibProduct>()

        if (root.isDirectory) {
            // Folders are sorted by name so vendor order stays stable across reloads. A null from
            // listFiles yields no vendors.
            root.listFiles()?.sortedBy { it.name }?.forEach { dir ->
                if (!dir.isDirectory || dir.name.startsWith(".") || dir.name == "example") return@forEach
                val vendorFile = File(dir, "vendor.json")
                if (!vendorFile.isFile) return@forEach
                val vendor = parseVendor(vendorFile, dir) ?: return@forEach
                val productsDir = File(dir, "products")
                // A missing products folder gives null here, so the vendor is still listed with
                // zero products.
                val productFiles = productsDir.listFiles()
                    ?.filter { it.isFile && it.extension.equals("json", ignoreCase = true) }
                    ?.sortedBy { it.name }
                    .orEmpty()
                val vendorProducts = productFiles.mapNotNull { parseProduct(it, vendor, dir) }
                // productCount counts only product files that parsed, not the files present.
                loadedVendors.add(vendor.copy(productCount = vendorProducts.size))
                loadedProducts.addAll(vendorProducts)
            }
        }

        // The lists are built locally and assigned together at the end, so old and new entries are
        // never mixed.
        vendors = loadedVendors
        products = loadedProducts
        productsByVendor = loadedProducts.groupBy { it.vendorId }
        // Bumped only after all three fields are replaced, so anything reacting to revision reads
        // the new lists. After init it is 1.
        _revision.value += 1
    }

}
