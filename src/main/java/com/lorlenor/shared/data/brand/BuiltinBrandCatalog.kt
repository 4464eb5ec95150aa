/*
 * Serves a fixed in-memory list of three brands and their products through BrandCatalog, and
 * nothing is loaded or changed at runtime.
 */
package com.lorlenor.shared.data.brand

import com.lorlenor.shared.domain.model.Brand
import com.lorlenor.shared.domain.model.BrandProduct

/**
 * 内置品牌 catalog：写在代码里的有限品牌+款号目录。
 */
class BuiltinBrandCatalog : BrandCatalog {
    /**
     * listBrands returns brands in this order. Ids should stay unique, because getBrand returns
     * only the first match.
     */
    private val brands: List<Brand> = listOf(
        Brand(
            id = "sandnes",
            name = "Sandnes Garn",
            description = "挪威纱线品牌，常见于北欧图解。以羊毛混纺与稳定色卡著称。",
            products = listOf(
                BrandProduct(id = "peer-gynth", name = "Peer Gynt", description = "经典 worsted 羊毛",
                    weightCode = "Worsted", fiberCategory = "羊毛"),
                BrandProduct(id = "sunday", name = "Sunday", description = "柔软美利奴，适合贴身衣物",
                    weightCode = "Fingering", fiberCategory = "美利奴羊毛"),
            ),
        ),
        Brand(
            id = "drops",
            name = "DROPS Design",
            description = "冰岛/北欧平价纱与大量免费图解。适合入门与大件项目。",
            products = listOf(
                BrandProduct(id = "nepal", name = "Nepal", description = "羊毛+羊驼，Aran 厚度",
                    weightCode = "Aran", fiberCategory = "羊毛/羊驼"),
                BrandProduct(id = "baby-merino", name = "Baby Merino", description = "细线美利奴",
                    weightCode = "Sport", fiberCategory = "美利奴羊毛"),
            ),
        ),
        Brand(
            id = "rowan",
            name = "Rowan",
            description = "英伦手编纱线与设计师图解，手感与色系偏时尚向。",
            products = listOf(
                BrandProduct(id = "felted-tweed", name = "Felted Tweed", description = "花呢质感 DK",
                    weightCode = "DK", fiberCategory = "羊毛/羊驼/粘胶"),
            ),
        ),
    )

    /**
     * Each call returns the same list instance.
     */
    override fun listBrands(): List<Brand> = brands

    /**
     * Linear scan with an exact, case-sensitive id match. An unknown id gives null, while "drops"
     * gives the second brand.
     */
    override fun getBrand(id: String): Brand? = brands.firstOrNull { it.id == id }
}
