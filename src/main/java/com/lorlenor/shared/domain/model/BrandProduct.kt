package com.lorlenor.shared.domain.model

/**
 * yarnWeight and fiber may be null; id, name and description are always required.
 */
data class BrandProduct(
    val id: String,
    val name: String,
    val description: String,
    val yarnWeight: String?,
    val fiber: String?,
)
