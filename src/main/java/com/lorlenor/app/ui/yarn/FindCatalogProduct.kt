package com.lorlenor.app.ui.yarn

/** Catalog product by brand+name. */
internal fun YarnEditViewModel.findCatalogProduct(brand: String, name: String) = yarnLib.findProduct(brand, name)
