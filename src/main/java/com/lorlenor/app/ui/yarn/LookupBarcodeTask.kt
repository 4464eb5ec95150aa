/*
 * Tries each lookup key derived from the barcode in order and stops at the first yarn the
 * repository finds.
 */
package com.lorlenor.app.ui.yarn

import com.lorlenor.app.platform.YarnBarcodeCodes
import com.lorlenor.shared.domain.model.Yarn

/** Resolves a barcode to a yarn, then invokes the matching callback. */
internal class LookupBarcodeTask(
  private val barcode: String,
  private val onFound: (Yarn) -> Unit,
  private val onNotFound: (String) -> Unit,
  private val model: YarnListViewModel,
) {
  suspend fun execute() {
    var yarn: Yarn? = null
    for (key in YarnBarcodeCodes.lookupKeys(barcode)) {
      yarn = model.yarnRepo.findByBarcode(key)
      if (yarn != null) break
    }
    // On a miss, onNotFound gets the trimmed raw barcode, not one of the derived keys.
    if (yarn != null) onFound(yarn) else onNotFound(barcode.trim())
  }
}
