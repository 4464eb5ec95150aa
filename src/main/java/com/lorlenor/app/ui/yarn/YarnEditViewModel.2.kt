package com.lorlenor.app.ui.yarn

import com.lorlenor.app.platform.YarnBarcodeCodes
import com.lorlenor.shared.data.mapper.decodeFiberParts
import com.lorlenor.shared.domain.model.ArgbImage
import com.lorlenor.shared.domain.model.Yarn
import com.lorlenor.shared.platform.currentTimeMillis
import com.lorlenor.shared.platform.randomUuid
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private fun formatDate(millis: Long): String = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(millis))

/**
 * Blank or unparseable text returns null.
 */
private fun parseDate(text: String): Long? {
    val trimmed = text.trim()
    if (trimmed.isBlank()) return null
    return runCatching {
        SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(trimmed)?.time
    }.getOrNull()
}

// Truncates a timestamp to the start of its day by round-tripping through the date format.
private fun startOfDayMillis(now: Long): Long = parseDate(formatDate(now)) ?: now

/**
 * A yarn with no purchase date shows today's date.
 */
private fun Yarn.toForm(): YarnEditForm = YarnEditForm(
    id = id,
    name = name,
    brand = brand.orEmpty(),
    colorName = colorName,
    colorHex = colorHex.orEmpty(),
    thicknessMode = thicknessMode,
    weight = weight,
    nmText = nmValue?.toString().orEmpty(),
    fiberParts = decodeFiberParts(fiber).filter { it.type.isNotBlank() },
    priceText = price?.toString().orEmpty(),
    totalGramsText = totalGrams?.toString().orEmpty(),
    gaugeRowsText = gaugeRows?.toString().orEmpty(),
    gaugeStitchesText = gaugeStitches?.toString().orEmpty(),
    gaugeNeedleMm = gaugeNeedleMm,
    barcode = barcode.orEmpty(),
    barcodeSequenceText = YarnBarcodeCodes.sequenceOf(barcode.orEmpty())?.toString().orEmpty(),
    imagePaths = imagePaths,
    colorCardImagePath = colorCardImagePath,
    notes = notes.orEmpty(),
    forSale = forSale,
    purchaseChannel = purchaseChannel.orEmpty(),
    storageLocation = storageLocation.orEmpty(),
    purchasedAtText = purchasedAt?.let { formatDate(it) } ?: formatDate(com.lorlenor.shared.platform.currentTimeMillis()),
    yarnForm = yarnForm,
    isDraft = isDraft,
    createdAt = createdAt,
    isNew = false,
    mode = YarnEntryMode.Manual,
)

/**
 * Copies the yarn's spec under a new id but clears the colour, price, barcode, images and purchase
 * data.
 */
private fun Yarn.toColorVariantForm(): YarnEditForm = YarnEditForm(
    id = randomUuid(),
    name = name,
    brand = brand.orEmpty(),
    colorName = "",
    colorHex = "",
    thicknessMode = thicknessMode,
    weight = weight,
    nmText = nmValue?.toString().orEmpty(),
    fiberParts = decodeFiberParts(fiber).filter { it.type.isNotBlank() },
    priceText = "",
    totalGramsText = "",
    gaugeRowsText = gaugeRows?.toString().orEmpty(),
    gaugeStitchesText = gaugeStitches?.toString().orEmpty(),
    gaugeNeedleMm = gaugeNeedleMm,
    barcode = "",
    barcodeSequenceText = "",
    imagePaths = emptyList(),
    colorCardImagePath = null,
    notes = notes.orEmpty(),
    forSale = forSale,
    purchaseChannel = "",
    storageLocation = storageLocation.orEmpty(),
    purchasedAtText = "",
    yarnForm = yarnForm,
    isDraft = false,
    createdAt = currentTimeMillis(),
    isNew = true,
    mode = YarnEntryMode.Manual,
)

/**
 * Splits on ideographic, ASCII and fullwidth commas, slash and pipe, dropping empty pieces: "red,
 * blue||" gives [red, blue].
 */
fun parseColorNames(raw: String): List<String> =
    raw.split('、', ',', '，', '/', '|').map { it.trim() }.filter { it.isNotEmpty() }

/**
 * Channel sums are Long so large images cannot overflow, and alpha is ignored. An empty image
 * gives #000000 because n is at least 1. Example: pixels 0xFF0000 and 0x0000FF give #7F007F.
 */
private fun averageHex(image: ArgbImage): String {
    var r = 0L
    var g = 0L
    var b = 0L
    for (p in image.pixels) {
        r += (p shr 16) and 0xFF
        g += (p shr 8) and 0xFF
        b += p and 0xFF
    }
    val n = image.pixels.size.coerceAtLeast(1)
    return "#%02X%02X%02X".format((r / n).toInt(), (g / n).toInt(), (b / n).toInt())
}
