package com.lorlenor.shared.domain.service

import com.lorlenor.shared.domain.model.FiberPart
import com.lorlenor.shared.domain.model.ThicknessMode
import com.lorlenor.shared.domain.model.YarnForm
import com.lorlenor.shared.domain.model.YarnWeight

/**
 * Per-field bag of values inferred from parsed yarn text. Null or empty means that field was not
 * extracted.
 */
data class YarnTextParseResult(
    val name: String? = null,
    val brand: String? = null,
    val colorName: String? = null,
    val colorHex: String? = null,
    val thicknessMode: ThicknessMode? = null,
    val weight: YarnWeight? = null,
    val nmValue: Double? = null,
    val fiberParts: List<FiberPart> = emptyList(),
    val fiberSummary: String? = null,
    val price: Double? = null,
    val totalGrams: Double? = null,
    val gaugeStitches: Double? = null,
    val gaugeRows: Double? = null,
    val gaugeNeedleMm: Double? = null,
    val barcode: String? = null,
    val notes: String? = null,
    val forSale: Boolean? = null,
    val purchaseChannel: String? = null,
    val storageLocation: String? = null,
    val purchasedAtDate: String? = null,
    val yarnForm: YarnForm? = null,
)
