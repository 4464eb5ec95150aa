/*
 * Carries yarn filter and sort criteria: colour name or family, weight or nm value with a
 * thickness mode, and text fields.
 */
package com.lorlenor.shared.domain.model

data class YarnFilter(
    val colorName: String = "",
    val weight: YarnWeight? = null,
    val nmValue: Double? = null,
    val thicknessMode: ThicknessMode = ThicknessMode.Weight,
    val fiberType: String = "",
    val storageLocation: String = "",
    val brand: String = "",
    val purchaseChannel: String = "",
    val colorFamilyOrder: Int? = null,
    val sort: YarnSort? = null,
)
