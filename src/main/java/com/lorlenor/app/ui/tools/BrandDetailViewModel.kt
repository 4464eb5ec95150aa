/*
 * Backs one vendor's detail screen: it lists that vendor's yarn products from the catalog, narrows
 * them by a search query and flags products the user had not seen before opening. A change to the
 * catalog revision, the query or tick recomputes the product list, and the vendor is re-read on
 * each catalog revision. Hiding the search panel also clears the query.
 */
package com.lorlenor.app.ui.tools

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorlenor.shared.domain.model.YarnLibProduct
import com.lorlenor.shared.domain.model.YarnLibUserStore
import com.lorlenor.shared.domain.model.YarnLibVendor
import com.lorlenor.shared.domain.yarnlib.YarnLibCatalog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

/** ViewModel — vendor 内部 + 搜索。 */
class BrandDetailViewModel(
    private val catalog: YarnLibCatalog,
    private val userStore: YarnLibUserStore,
    private val vendorId: String,
) : ViewModel() {
    private val query = MutableStateFlow("")
    val queryText: StateFlow<String> = query.asStateFlow()
    private val showSearch = MutableStateFlow(false)
    val showSearchPanel: StateFlow<Boolean> = showSearch.asStateFlow()
    private val tick = MutableStateFlow(0)
    /**
     * Keys that were unseen when the screen opened; the set never changes afterwards, so the new
     * badges stay for this screen's life.
     */
    private val newAtOpen: Set<String>

    init {
        val vendorProductKeys = catalog.listProducts(vendorId).map { it.key() }
        val seen = userStore.seenKeys()
        newAtOpen = vendorProductKeys.filter { it !in seen }.toSet()
        // This runs after newAtOpen was built from the earlier seen snapshot, so marking these
        // keys seen does not remove this screen's badges.
        viewModelScope.launch(Dispatchers.IO) { userStore.markSeen(vendorProductKeys) }
        tick.update { it + 1 }
    }

    /**
     * The starting value is read at once, so the screen has the vendor before the first revision
     * arrives.
     */
    val vendor: StateFlow<YarnLibVendor?> =
        catalog.revision
            .map { catalog.getVendor(vendorId) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), catalog.getVendor(vendorId))

    val products = combine(catalog.revision, query, tick) { _, q, _ ->
        val all = catalog.listProducts(vendorId)
        // A blank or whitespace-only query, for example "  ", returns every product unfiltered.
        if (q.trim().isEmpty()) all else all.filter { p -> yarnLibProductMatches(p, q) }
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        catalog.listProducts(vendorId),
    )

    fun isNew(product: YarnLibProduct): Boolean = product.key() in newAtOpen

    fun setQuery(value: String) {
        query.value = value
    }

    fun toggleSearchPanel() {
        showSearch.update { !it }
        // Closing the panel clears the query, so the full product list comes back.
        if (!showSearch.value) query.value = ""
    }
}
