package com.lorlenor.shared.domain

import com.lorlenor.shared.domain.model.ThicknessMode
import com.lorlenor.shared.domain.model.Yarn
import com.lorlenor.shared.domain.model.YarnWeight

/** A made-up stock yarn; only the fields a test names differ. */
fun testYarn(
    id: String,
    name: String = "Yarn $id",
    colorName: String = "红",
    weight: YarnWeight = YarnWeight.DK,
    fiber: String = "",
    brand: String? = null,
    nmValue: Double? = null,
    remainingGrams: Double? = null,
    updatedAt: Long = 0L,
) = Yarn(
    id = id, name = name, brand = brand, colorName = colorName, colorHex = null, weight = weight,
    nmValue = nmValue, thicknessMode = ThicknessMode.Weight, fiber = fiber, price = null,
    totalGrams = remainingGrams, remainingGrams = remainingGrams, gaugeStitches = null, gaugeRows = null,
    gaugeNeedleMm = null, barcode = null, imagePaths = emptyList(), notes = null, forSale = false,
    createdAt = 0L, updatedAt = updatedAt,
)
