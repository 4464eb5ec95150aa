/*
 * Drives a yarn library browse screen through one state flow that holds the vendor list, filter
 * inputs, fiber choices, new-item markers and the current product hits. Each filter or favorites
 * change writes the state, then schedules a debounced recomputation of hits from the catalog. At
 * start it passes every product key to the user store's seen bootstrap before the first index
 * refresh. It refreshes the index again on each catalog revision, recomputing vendor and
 * new-product markers and then the hits.
 */
package com.lorlenor.app.ui.tools

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorlenor.shared.domain.model.YarnLibProduct
import com.lorlenor.shared.domain.model.YarnLibUserStore
import com.lorlenor.shared.domain.model.YarnWeight
import com.lorlenor.shared.domain.yarnlib.YarnLibCatalog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BrandListViewModel(
    private val catalog: YarnLibCatalog,
    private val userStore: YarnLibUserStore,
) : ViewModel() {

    /**
     * Set only after a fiber scan finishes; ensureFiberOptions scans again if this is set but the
     * stored list is still empty.
     */
    private var fiberOptionsLoaded = false

    /**
     * Holds the pending debounced hit refresh so that a later change or clearFilters can cancel
     * it.
     */
    private var hitsJob: Job? = null

    private val _state = MutableStateFlow(YarnLibBrowseUiState(vendors = catalog.listVendors()))
    val state: StateFlow<YarnLibBrowseUiState> = _state.asStateFlow()

    init {
        ensureFiberOptions()
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                // Runs on IO and finishes before the first index refresh, so seenKeys there reads
                // whatever this call stored.
                userStore.bootstrapSeenIfNeeded(catalog.listAllProducts().map { it.key() })
            }
            refreshCatalogIndex()
        }
        viewModelScope.launch {
            // Each revision emission recomputes the new markers and hits, and collection lasts as
            // long as the view model scope.
            catalog.revision.collect { refreshCatalogIndex() }
        }
    }

    fun toggleFavorite(product: YarnLibProduct) {
        userStore.toggleFavorite(product.vendorId, product.id)
        // Rescheduled so that a favorites-only list gains or drops the product.
        scheduleHits()
    }

    fun setQuery(value: String) {
        _state.update { it.copy(filter = it.filter.copy(query = value)) }
        scheduleHits()
    }

    fun setFiber(value: String?) {
        _state.update { it.copy(filter = it.filter.copy(fiberType = value)) }
        scheduleHits()
    }

    fun setWeight(value: YarnWeight?) {
        _state.update { it.copy(filter = it.filter.copy(weight = value)) }
        scheduleHits()
    }

    fun setColor(value: String?) {
        _state.update { it.copy(filter = it.filter.copy(colorName = value)) }
        scheduleHits()
    }

    fun setNeedleMm(value: Double?) {
        _state.update { it.copy(filter = it.filter.copy(needleMm = value)) }
        scheduleHits()
    }

    fun clearFilters() {
        // Cancelled first so a pending debounced refresh cannot write old hits over the cleared
        // list; no new refresh is scheduled, since with no filter and favoritesOnly off the hit
        // list is empty anyway.
        hitsJob?.cancel()
        _state.update {
            it.copy(
                filter = YarnLibSearchFilter(),
                productHits = emptyList(),
                favoritesOnly = false,
            )
        }
    }

    fun openSearchPanel() {
        _state.update { it.copy(showSearchPanel = true) }
        ensureFiberOptions()
    }

    fun closeSearchPanel() {
        _state.update { it.copy(showSearchPanel = false) }
    }

    fun toggleSearchPanel() {
        if (_state.value.showSearchPanel) closeSearchPanel() else openSearchPanel()
    }

    fun setFavoritesOnly(value: Boolean) {
        _state.update { it.copy(favoritesOnly = value) }
        scheduleHits()
    }

    fun toggleFavoritesOnly() {
        setFavoritesOnly(!_state.value.favoritesOnly)
    }

    // Debounces filter changes before recomputing the hit list.
    private fun scheduleHits() {
        hitsJob?.cancel()
        hitsJob = viewModelScope.launch {
            // Edits 100 ms apart cancel each other, so typing at 0 and 100 ms gives one refresh at
            // about 280 ms.
            delay(180)
            refreshHits()
        }
    }

    private fun ensureFiberOptions() {
        if (fiberOptionsLoaded && _state.value.fiberOptions.isNotEmpty()) return
        viewModelScope.launch(Dispatchers.Default) {
            // Types are trimmed, blanks are dropped, then the rest is deduplicated and sorted
            // case-sensitively, so " Wool" and "Wool" merge but "wool" stays separate.
            val fibers = catalog.listAllProducts()
                .asSequence()
                .flatMap { p -> p.fiberParts.asSequence().map { it.type.trim() } }
                .filter { it.isNotEmpty() }
                .distinct()
                .sorted()
                .toList()
            fiberOptionsLoaded = true
            _state.update { it.copy(fiberOptions = fibers) }
        }
    }

    // Products whose keys the user has not seen yet are flagged as new, along with their vendors.
    private suspend fun refreshCatalogIndex() = withContext(Dispatchers.Default) {
        val vendors = catalog.listVendors()
        val seen = userStore.seenKeys()
        val newProducts = catalog.listAllProducts().filter { p -> !seen.contains(p.key()) }
        val newProductKeys = newProducts.map { it.key() }.toSet()
        val newVendorIds = newProducts.map { it.vendorId }.toSet()
        _state.update {
            it.copy(
                vendors = vendors,
                vendorsWithNew = newVendorIds,
                newProductKeys = newProductKeys,
            )
        }
        // Called directly rather than through the debounce, so hits follow catalog changes at
        // once.
        refreshHits()
    }

    private suspend fun refreshHits() = withContext(Dispatchers.Default) {
        // Reads one snapshot; filter edits made while this runs are picked up by their own
        // scheduled refresh.
        val cur = _state.value
        val anyFilter = cur.filter.isActive
        val shouldShow = anyFilter || cur.favoritesOnly
        // With no active filter and favoritesOnly off, nothing is listed rather than the whole
        // catalog.
        val hits: List<YarnLibProduct> = if (!shouldShow) {
            emptyList()
        } else {
            // Favorite keys are fetched only when the favorites filter needs them.
            val favKeys = if (cur.favoritesOnly) userStore.favoriteKeys() else emptySet()
            catalog.listAllProducts()
                .asSequence()
                .filter { p -> yarnLibProductMatchesFilter(p, cur.filter) }
                .filter { p -> !cur.favoritesOnly || favKeys.contains(p.key()) }
                .toList()
        }
        _state.update { it.copy(productHits = hits) }
    }
}
