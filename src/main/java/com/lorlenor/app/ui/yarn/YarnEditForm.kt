/*
 * Holds every value of one yarn being entered or edited as a single immutable snapshot. Price,
 * total grams, gauge rows and stitches, nm and purchase date are kept as raw strings rather than
 * numbers or dates, while the needle size is already a nullable Double.
 */
package com.lorlenor.app.ui.yarn

import com.lorlenor.shared.domain.model.FiberPart
import com.lorlenor.shared.domain.model.ThicknessMode
import com.lorlenor.shared.domain.model.YarnForm
import com.lorlenor.shared.domain.model.YarnWeight

/**
 * With no arguments it is a blank new entry: empty strings and lists, Weight thickness mode with
 * DK, createdAt 0, isNew true and Manual entry mode. Being a data class, a change is made with
 * copy.
 */
data class YarnEditForm(
    val id: String = "",
    val name: String = "",
    val brand: String = "",
    val colorName: String = "",
    val colorHex: String = "",
    val thicknessMode: ThicknessMode = ThicknessMode.Weight,
    val weight: YarnWeight = YarnWeight.DK,
    val nmValue: String = "",
    val fiberParts: List<FiberPart> = emptyList(),
    val price: String = "",
    val totalGrams: String = "",
    val gaugeRows: String = "",
    val gaugeStitches: String = "",
    val gaugeNeedleMm: Double? = null,
    val barcode: String = "",
    val barcodeSeqText: String = "",
    val barcodeImagePath: String = "",
    val barcodeSavedToGallery: Boolean = false,
    val imagePaths: List<String> = emptyList(),
    val colorCardImagePath: String? = null,
    val notes: String = "",
    val forSale: Boolean = false,
    val purchaseChannel: String = "",
    val storageLocation: String = "",
    val purchasedAtText: String = "",
    val yarnForm: YarnForm? = null,
    val isDraft: Boolean = false,
    val pasteText: String = "",
    val createdAt: Long = 0L,
    val isNew: Boolean = true,
    val entryMode: YarnEntryMode = YarnEntryMode.Manual
)
