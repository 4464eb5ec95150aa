/*
 * Every field has a default, so YarnRequirements() yields null weight, grams and colour and empty
 * lists.
 */
package com.lorlenor.shared.domain.model

data class YarnRequirements(
    val weight: YarnWeight? = null,
    val fiberKeywords: List<String> = emptyList(),
    val gramsApprox: Double? = null,
    val colorHint: String? = null,
    val text: String = "",
    val yarns: List<YarnLineRequirement> = emptyList()
)
