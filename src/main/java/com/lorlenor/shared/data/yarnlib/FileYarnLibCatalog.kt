/*
 * Loads a yarn library from disk. Each visible subfolder of the yarnlib directory, other than
 * "example", that holds a parsable vendor.json becomes a vendor. Each JSON file in that folder's
 * products subfolder becomes a product with its fibers, gauge, put-up and colors. reload builds
 * the vendor list, the flat product list and a per-vendor grouping in locals, swaps them in, and
 * then bumps the revision flow; the constructor runs it once. Every query only reads these
 * snapshots, and runCatching turns any malformed file into a skipped vendor or product.
 */
package com.lorlenor.shared.data.yarnlib

import com.lorlenor.shared.domain.model.FiberPart
import com.lorlenor.shared.domain.model.ThicknessMode
import com.lorlenor.shared.domain.model.YarnForm
import com.lorlenor.shared.domain.model.YarnLibColor
import com.lorlenor.shared.domain.model.YarnLibProduct
import com.lorlenor.shared.domain.model.YarnLibStatus
import com.lorlenor.shared.domain.model.YarnLibVendor
import com.lorlenor.shared.domain.model.YarnWeight
import com.lorlenor.shared.domain.yarnlib.YarnLibCatalog
import com.lorlenor.shared.domain.yarnlib.matchYarnLibProduct
import com.lorlenor.shared.platform.AppFileStore
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads [YarnLibCatalog] from the vendor folders under the app's yarnlib directory.
 */
class FileYarnLibCatalog(
    private val fileStore: AppFileStore,
) : YarnLibCatalog {

    /**
     * Starts at 0 and is incremented at the end of every reload, so it already reads 1 after
     * construction; collectors can re-query whenever it changes.
     */
    private val _revision = MutableStateFlow(0)
    override val revision: StateFlow<Int> = _revision.asStateFlow()

    /**
     * These three are reassigned only in reload and never mutated in place, so they always
     * describe the same scan.
     */
    private var vendors: List<YarnLibVendor> = emptyList()
    private var products: List<YarnLibProduct> = emptyList()
    private var productsByVendor: Map<String, List<YarnLibProduct>> = emptyMap()

    init {
        reload()
    }

    /**
     * loaded depends only on vendors, so a library whose vendors have no parsable products still
     * reports loaded; colorCount adds up the color entries of every product.
     */
    override fun status(): YarnLibStatus = YarnLibStatus(
        loaded = vendors.isNotEmpty(),
        vendorCount = vendors.size,
        productCount = products.size,
        colorCount = products.sumOf { it.colors.size },
        rootPath = fileStore.yarnlibDir(),
    )

    override fun listVendors(): List<YarnLibVendor> = vendors

    /**
     * If two folders declare the same id, the one with the earlier folder name wins, because
     * reload sorts folders by name.
     */
    override fun getVendor(id: String): YarnLibVendor? = vendors.firstOrNull { it.id == id }

    /**
     * An unknown vendor id yields an empty list rather than null.
     */
    override fun listProducts(vendorId: String): List<YarnLibProduct> =
        productsByVendor[vendorId].orEmpty()

    override fun listAllProducts(): List<YarnLibProduct> = products

    /**
     * Both ids are compared because product ids come from per-vendor files and can repeat across
     * vendors.
     */
    override fun getProduct(vendorId: String, productId: String): YarnLibProduct? =
        products.firstOrNull { it.vendorId == vendorId && it.id == productId }

    override fun findProduct(brand: String, name: String): YarnLibProduct? =
        matchYarnLibProduct(brand, name, vendors, products)

    override fun suggestBrands(): List<String> {
        // A blank Chinese name falls back to the plain name, for example nameZh "" with name "A"
        // gives "A"; merged with product brands, de-duplicated and sorted by natural string order.
        val fromVendors = vendors.map { it.nameZh?.takeIf { s -> s.isNotBlank() } ?: it.name }
        val fromProducts = products.map { it.brand }
        return (fromVendors + fromProducts).distinct().sorted()
    }

    override fun suggestNames(brand: String): List<String> {
        // With no brand typed, every product's display name is offered.
        if (brand.isBlank()) {
            return products.map { it.nameZh?.takeIf { s -> s.isNotBlank() } ?: it.name }
                .distinct()
                .sorted()
        }
        // A vendor qualifies when matchYarnLibProduct accepts the brand against one of that
        // vendor's own products, tested as an isolated vendor/product pair; this checks
        // vendor-product pairs in nested loops.
        val vendorIds = vendors
            .filter { v -> products.any { p -> p.vendorId == v.id && matchYarnLibProduct(brand, p.name, listOf(v), listOf(p)) != null } }
            .map { it.id }
            .toSet()
        // When no vendor matches the brand, the suggestions fall back to every product instead of
        // an empty list.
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

        // A missing root leaves all snapshots empty, but the revision is still bumped below.
        if (root.isDirectory) {
            // Sorting by folder name fixes the vendor order; listFiles returns null on an I/O
            // error, and that case is skipped.
            root.listFiles()?.sortedBy { it.name }?.forEach { dir ->
                if (!dir.isDirectory || dir.name.startsWith(".") || dir.name == "example") return@forEach
                val vendorFile = File(dir, "vendor.json")
                if (!vendorFile.isFile) return@forEach
                // A vendor.json that cannot be parsed drops the whole folder, products included.
                val vendor = parseVendor(vendorFile, dir) ?: return@forEach
                val productsDir = File(dir, "products")
                // A missing products folder gives null here and so an empty list; the extension
                // check ignores case, so ".JSON" also counts.
                val productFiles = productsDir.listFiles()
                    ?.filter { it.isFile && it.extension.equals("json", ignoreCase = true) }
                    ?.sortedBy { it.name }
                    .orEmpty()
                val vendorProducts = productFiles.mapNotNull { parseProduct(it, vendor, dir) }
                // productCount counts only the products that parsed, not the files found.
                loadedVendors.add(vendor.copy(productCount = vendorProducts.size))
                loadedProducts.addAll(vendorProducts)
            }
        }

        // The snapshots are replaced only after the whole scan finishes, so no half-built list is
        // published during the loop.
        vendors = loadedVendors
        products = loadedProducts
        productsByVendor = loadedProducts.groupBy { it.vendorId }
        // Bumped last so observers react after all three snapshots have been replaced.
        _revision.value += 1
    }

}

/**
 * optString returns "" for a missing key, so a blank or absent id or name falls back to the folder
 * name; any read or JSON error yields null.
 */
internal fun parseVendor(file: File, dir: File): YarnLibVendor? =
    runCatching {
        val obj = JSONObject(file.readText())
        YarnLibVendor(
            id = obj.optString("id").ifBlank { dir.name },
            name = obj.optString("name").ifBlank { dir.name },
            nameZh = obj.optNullableString("name_zh"),
            website = obj.optNullableString("website"),
            notes = obj.optNullableString("notes"),
            intro = obj.optNullableString("intro"),
            dirPath = dir.absolutePath,
            logoPath = resolveVendorLogo(
                raw = obj.optNullableString("logo"),
                vendorDir = dir,
            ),
        )
    }.getOrNull()

/**
 * A http or https URL is kept as it is; otherwise the value is a path relative to the vendor
 * folder with backslashes normalized. For example "img\logo.png" becomes vendorDir/img/logo.png if
 * that file exists, and otherwise the first existing logo file in the order below is used.
 */
private fun resolveVendorLogo(raw: String?, vendorDir: File): String? {
    if (!raw.isNullOrBlank()) {
        if (raw.startsWith("http://", ignoreCase = true) || raw.startsWith("https://", ignoreCase = true)) {
            return raw
        }
        val file = File(vendorDir, raw.replace('\\', '/'))
        if (file.isFile) return file.absolutePath
    }
    val defaults = listOf(
        "logo.png", "logo.jpg", "logo.jpeg", "logo.webp", "logo.svg", "logo.gif",
    ).map { File(vendorDir, it) }
    defaults.firstOrNull { it.isFile }?.let { return it.absolutePath }
    return null
}

internal fun parseProduct(file: File, vendor: YarnLibVendor, vendorDir: File): YarnLibProduct? =
    runCatching {
        val obj = JSONObject(file.readText())
        val fiberArr = obj.optJSONArray("fiber")
        val gauge = obj.optJSONObject("gauge")
        val putup = obj.optJSONObject("putup")
        val yarnCountRaw = obj.optNullableString("yarn_count")
        val nm = parseNm(yarnCountRaw)
        val weight = parseWeight(obj.optNullableString("weight_category"))
        // optDouble returns NaN for a missing or non-numeric grams value, so only a numeric grams
        // value marks the yarn as a hank.
        val hasHank = putup != null && !putup.optDouble("grams", Double.NaN).isNaN()
        // Example: yarn_count "2/28" with no put-up grams gives Tube; any numeric put-up grams
        // gives Hank, even when a yarn count is present; neither gives null.
        val yarnForm = when {
            yarnCountRaw != null && !hasHank -> YarnForm.Tube
            hasHank -> YarnForm.Hank
            else -> null
        }
        // A parsed Nm value wins over a weight category when both are present.
        val thicknessMode = when {
            nm != null -> ThicknessMode.Nm
            weight != null -> ThicknessMode.Weight
            else -> null
        }

        // The id falls back to the file name without extension; the name falls back to the id and
        // then to the file name.
        YarnLibProduct(
            id = obj.optString("id").let { if (it.isBlank()) file.nameWithoutExtension else it },
            vendorId = vendor.id,
            name = obj.optString("name").ifBlank { obj.optString("id").ifBlank { file.nameWithoutExtension } },
            nameZh = obj.optNullableString("name_zh"),
            brand = obj.optNullableString("brand") ?: vendor.name,
            manufacturer = obj.optNullableString("manufacturer"),
            fiberParts = parseFiber(fiberArr),
            weight = weight,
            nmValue = nm,
            thicknessMode = thicknessMode,
            yarnForm = yarnForm,
            gaugeStitches = gauge?.optDoubleOrNull("sts"),
            gaugeRows = gauge?.optDoubleOrNull("rows"),
            gaugeNeedleMm = parseNeedleMm(gauge?.optNullableString("needle")),
            putupGrams = putup?.optDoubleOrNull("grams"),
            putupMeters = putup?.optDoubleOrNull("meters"),
            yarnCount = yarnCountRaw,
            notes = notesFrom(obj),
            colors = parseColors(obj.optJSONArray("colors"), vendorDir),
            aliases = buildList {
                // Holds the Chinese name if present, plus the id, or the file name when the id is
                // blank.
                obj.optNullableString("name_zh")?.let { add(it) }
                add(obj.optString("id").ifBlank { file.nameWithoutExtension })
            },
            addedAtMs = file.lastModified(),
        )
    }.getOrNull()

/**
 * Object notes become one "key: value" line per non-null entry, in key iteration order; string
 * notes are trimmed, and a literal "null" is treated as absent. Returns null when nothing was
 * collected.
 */
private fun notesFrom(obj: JSONObject): String? {
    val parts = mutableListOf<String>()
    when (val notes = obj.opt("notes")) {
        is JSONObject -> {
            for (key in notes.keys()) {
                val value = notes.opt(key)
                if (value == null || value == JSONObject.NULL) continue
                parts.add("$key: $value")
            }
        }
        is String -> notes.takeIf { it.isNotBlank() && it != "null" }?.let { parts.add(it.trim()) }
        else -> Unit
    }
    // The source URL, if any, is appended as the last line after a fixed label.
    obj.optJSONObject("source")?.optNullableString("url")?.let { parts.add("来源 $it") }
    return parts.joinToString(separator = "\n").takeIf { it.isNotBlank() }
}

/**
 * Entries that are not objects or have a blank material are skipped; a missing percent becomes
 * 0.0, and the percents are not checked to add up to 100.
 */
private fun parseFiber(arr: JSONArray?): List<FiberPart> {
    if (arr == null) return emptyList()
    val out = mutableListOf<FiberPart>()
    for (index in 0 until arr.length()) {
        val item = arr.optJSONObject(index) ?: continue
        val material = item.optString("material").trim()
        if (material.isEmpty()) continue
        out.add(
            FiberPart(
                type = mapFiber(material),
                percent = item.optDouble("percent", 0.0),
            ),
        )
    }
    return out
}

/**
 * Every object entry yields a color, even with an empty code and name. Images resolve like logos
 * but with no default file: a local path that does not exist gives a null imagePath.
 */
private fun parseColors(arr: JSONArray?, vendorDir: File): List<YarnLibColor> {
    if (arr == null) return emptyList()
    val out = mutableListOf<YarnLibColor>()
    for (index in 0 until arr.length()) {
        val item = arr.optJSONObject(index) ?: continue
        val imageRel = item.optNullableString("image")
        val imageAbs = when {
            imageRel.isNullOrBlank() -> null
            imageRel.startsWith("http://", ignoreCase = true) || imageRel.startsWith("https://", ignoreCase = true) ->
                imageRel
            else -> {
                val file = File(vendorDir, imageRel.replace('\\', '/'))
                if (file.isFile) file.absolutePath else null
            }
        }
        out.add(
            YarnLibColor(
                code = item.optString("code").trim(),
                name = item.optString("name").trim(),
                hex = item.optNullableString("hex"),
                imagePath = imageAbs,
            ),
        )
    }
    return out
}

private fun parseWeight(raw: String?): YarnWeight? {
    if (raw.isNullOrBlank()) return null
    // Example: "Light Worsted" becomes "light-worsted", which hits the DK rule before the broader
    // worsted rule; "super bulky" is likewise tested before plain bulky, and "dk" must match
    // exactly.
    val s = raw.trim().lowercase().replace(' ', '-')
    return when {
        s.contains("lace") -> YarnWeight.Lace
        s.contains("sock") || s.contains("fingering") -> YarnWeight.Fingering
        s.contains("sport") -> YarnWeight.Sport
        s == "dk" || s.contains("light-worsted") -> YarnWeight.DK
        s.contains("worsted") -> YarnWeight.Worsted
        s.contains("aran") -> YarnWeight.Aran
        s.contains("super") && s.contains("bulky") -> YarnWeight.SuperBulky
        s.contains("bulky") || s.contains("chunky") -> YarnWeight.Bulky
        else -> null
    }
}

private fun parseNm(yarnCount: String?): Double? {
    if (yarnCount.isNullOrBlank()) return null
    // Spaces are removed first, so "Nm 2/28" becomes "Nm2/28" and the first pattern captures 28,
    // with an ASCII or fullwidth slash.
    val clean = yarnCount.replace(" ", "")
    val nm = Regex("""(?i)(?:nm)?2[/／](\d+(?:\.\d+)?)""").find(clean)
        ?.groupValues?.get(1)?.toDoubleOrNull()
    if (nm != null) return nm
    // Fallback for forms without the 2/ prefix: "Nm28" gives 28 and "nm1/15" gives 15; a string
    // with neither form gives null.
    return Regex("""(?i)nm\s*(?:\d+[/／])?(\d+(?:\.\d+)?)""").find(clean)
        ?.groupValues?.get(1)?.toDoubleOrNull()
}

private fun parseNeedleMm(raw: String?): Double? {
    if (raw.isNullOrBlank()) return null
    // Takes the first number in the text, so "3.5mm" gives 3.5 and a range such as "3.5-4mm" also
    // gives 3.5.
    return Regex("""(\d+(?:\.\d+)?)""").find(raw)?.groupValues?.get(1)?.toDoubleOrNull()
}

// First matching rule wins, so more specific fibers are checked before generic wool.
private fun mapFiber(material: String): String {
    // Matching is case-insensitive, but an unrecognized material is returned in its original
    // spelling.
    val m = material.lowercase()
    return when {
        m.contains("cashmere") || m.contains("羊绒") -> "羊绒"
        m.contains("yak") || m.contains("牦牛") -> "牦牛绒"
        // Merino is folded into the general wool category.
        m.contains("merino") || m.contains("wool") || m.contains("羊毛") -> "羊毛"
        m.contains("mohair") || m.contains("马海") -> "马海"
        m.contains("alpaca") || m.contains("羊驼") -> "羊驼"
        m.contains("silk") || m.contains("真丝") -> "真丝"
        m.contains("cotton") || m.contains("棉") -> "棉"
        m.contains("linen") || m.contains("亚麻") -> "亚麻"
        m.contains("nylon") || m.contains("polyamide") || m.contains("尼龙") -> "尼龙"
        else -> material
    }
}

/**
 * Returns null for a missing key, JSON null, blank text or the literal "null"; other values are
 * stringified and trimmed, so the number 28 gives "28".
 */
private fun JSONObject.optNullableString(key: String): String? {
    if (!has(key) || isNull(key)) return null
    val value = opt(key) ?: return null
    return value.toString().trim().takeIf { it.isNotEmpty() && it != "null" }
}

private fun JSONObject.optDoubleOrNull(key: String): Double? {
    if (!has(key) || isNull(key)) return null
    // Values that do not convert to a number come back as the NaN default, which is turned into
    // null.
    val value = optDouble(key, Double.NaN)
    return value.takeIf { !it.isNaN() }
}
