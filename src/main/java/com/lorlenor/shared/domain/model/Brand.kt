/*
 * Groups a brand's id, name and description with its products, which default to empty.
 */
package com.lorlenor.shared.domain.model

data class Brand(
    val id: String,
    val name: String,
    val description: String,
    val products: List<BrandProduct> = emptyList(),
)
