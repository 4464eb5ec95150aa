/*
 * Pairs a name with a quantity string, empty by default.
 */
package com.lorlenor.shared.domain.model

data class YarnLineRequirement(
    val name: String,
    val quantity: String = ""
)
