package com.lorlenor.shared.domain.model

/**
 * weightCode and fiberCategory may be null; id, name and description are always required.
 */
data class BrandProduct(
    val id: String,
    val name: String,
    val description: String,
    val weightCode: String?,
    val fiberCategory: String?,
)
