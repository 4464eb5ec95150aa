package com.lorlenor.app.ui.yarn

import com.lorlenor.app.platform.BarcodeExportItem
import com.lorlenor.app.platform.BarcodeImageSaver
import com.lorlenor.shared.domain.model.Yarn

/** Generates and saves a Code 128 PNG for a yarn's barcode value. */
internal class BarcodeExportTask(
  private val code: String,
  private val yarn: Yarn,
) {
  /**
   * The file name uses only the first 8 characters of the id, or the whole id if shorter.
   */
  suspend fun execute(): BarcodeExportItem =
    BarcodeImageSaver.exportCode128(code, "barcode_${yarn.id.take(8)}.png")
}
