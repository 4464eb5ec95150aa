package com.lorlenor.app.ui.yarn

/** Catalog names for a brand. */
internal fun YarnEditViewModel.suggestCatalogNames(brand: String): List<String> = yarnLib.suggestNames(brand)
