/*
 * Exposes one catalog product and its favorite flag as StateFlows for a fixed vendor and product.
 * Creating it marks the product seen. The product follows catalog revisions, while the favorite
 * flag is re-read whenever the tick counter changes, which toggling does.
 */
package com.lorlenor.app.ui.tools

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.lorlenor.shared.domain.model.YarnLibProduct
import com.lorlenor.shared.domain.model.YarnLibUserStore
import com.lorlenor.shared.domain.yarnlib.YarnLibCatalog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class YarnLibProductViewModel(
    private val catalog: YarnLibCatalog,
    private val userStore: YarnLibUserStore,
    private val vendorId: String,
    private val productId: String,
) : ViewModel() {
    // Bumped whenever the favorite state should be re-read from the user store.
    private val tick = MutableStateFlow(0)

    init {
        // The store is written off the main thread; vendor "a" and product "b" give the key "a/b".
        viewModelScope.launch(Dispatchers.IO) { userStore.markSeen(listOf("$vendorId/$productId")) }
        tick.update { it + 1 }
    }

    /**
     * The initial value is a synchronous lookup, and the upstream stays active five seconds after
     * the last collector leaves.
     */
    val product: StateFlow<YarnLibProduct?> = catalog.revision.map {
        catalog.getProduct(vendorId, productId)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), catalog.getProduct(vendorId, productId))

    val isFavorite: StateFlow<Boolean> = tick.map {
        userStore.isFavorite(vendorId, productId)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), userStore.isFavorite(vendorId, productId))

    fun toggleFavorite() {
        userStore.toggleFavorite(vendorId, productId)
        // The counter must change value for the StateFlow to emit; otherwise isFavorite's map
        // would not re-read the store.
        tick.update { it + 1 }
    }
}
