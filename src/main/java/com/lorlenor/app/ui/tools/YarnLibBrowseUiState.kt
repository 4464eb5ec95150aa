/*
 * Immutable snapshot of the yarn library browse screen: vendors, product hits, the search filter,
 * panel and favorites flags, fiber options and new-item markers.
 */
package com.lorlenor.app.ui.tools

import com.lorlenor.shared.domain.model.YarnLibProduct
import com.lorlenor.shared.domain.model.YarnLibVendor

/**
 * Every field has a default, so a no-argument call gives empty lists and sets with both flags off.
 */
data class YarnLibBrowseUiState(
    val vendors: List<YarnLibVendor> = emptyList(),
    val productHits: List<YarnLibProduct> = emptyList(),
    val filter: YarnLibSearchFilter = YarnLibSearchFilter(),
    val showSearchPanel: Boolean = false,
    val favoritesOnly: Boolean = false,
    val fiberOptions: List<String> = emptyList(),
    val vendorsWithNew: Set<String> = emptySet(),
    val newProductKeys: Set<String> = emptySet(),
)
