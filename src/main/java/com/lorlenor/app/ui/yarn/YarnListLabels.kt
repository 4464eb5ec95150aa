/*
 * Display helpers for the yarn list. They format weights and sort orders as labels and build the
 * option lists that fill the filter chips from the stash. Each quick-filter list comes from
 * running one option collector over the given yarns and keeping the value it hands downstream.
 */
package com.lorlenor.app.ui.yarn

import com.lorlenor.app.ui.util.labelZh
import com.lorlenor.shared.data.mapper.decodeFiberParts
import com.lorlenor.shared.domain.model.FiberTypes
import com.lorlenor.shared.domain.model.Yarn
import com.lorlenor.shared.domain.model.YarnSort
import com.lorlenor.shared.domain.model.YarnWeight
import com.lorlenor.shared.domain.model.YarnWeightSpecs
import kotlinx.coroutines.flow.FlowCollector

/** "12" for 12.0, "2.5" for 2.5. */
fun YarnWeightSpecs.formatNm(nm: Double): String =
    if (nm == nm.toLong().toDouble()) nm.toLong().toString() else nm.toString()

/**
 * Delegates to the weight's own labelZh, so the receiver's spec data plays no part in the label.
 */
fun YarnWeightSpecs.displayName(weight: YarnWeight): String = weight.labelZh()

/** The needle-size hint of the weight class, e.g. "4-5mm". */
fun YarnWeightSpecs.gauge(weight: YarnWeight): String = specOf(weight)?.needleMmHint.orEmpty()

/**
 * The receiver is nullable so that "no sort chosen" still has a label for the list's sort button.
 */
val YarnSort?.displayName: String
    get() = when (this) {
        YarnSort.ColorFamily -> "按色系"
        YarnSort.Grams -> "按克重"
        YarnSort.Fiber -> "按成分"
        YarnSort.Thickness -> "按粗细"
        YarnSort.Price -> "按价格"
        null -> "默认顺序"
    }

/**
 * availableFiberTypes trims each part before dropping blanks and duplicates, so " Wool" and "Wool"
 * count once, but the comparison is case-sensitive. Types missing from FiberTypes.ALL get index
 * -1, which is mapped to Int.MAX_VALUE, so they sort after every known type and then
 * alphabetically among themselves.
 */
object YarnFilterOptions {
    /** Fiber types found in the stash, the common ones in [FiberTypes.ALL] order first. */
    fun availableFiberTypes(yarns: List<Yarn>): List<String> =
        yarns.flatMap { y -> decodeFiberParts(y.fiber).map { it.type.trim() } }
            .filter { it.isNotBlank() }
            .distinct()
            .sortedWith(compareBy({ FiberTypes.ALL.indexOf(it).let { i -> if (i < 0) Int.MAX_VALUE else i } }, { it }))
}

/** Quick-filter option lists, built by the list's option collectors. */
object YarnQuickFilterOptions {
    suspend fun storageLocations(yarns: List<Yarn>): List<String> = collect(yarns, ::StorageLocationsCollector)
    suspend fun brands(yarns: List<Yarn>): List<String> = collect(yarns, ::BrandsCollector)
    suspend fun colorFamilies(yarns: List<Yarn>): List<Pair<Int, String>> = collect(yarns, ::ColorFamiliesCollector)
    suspend fun thicknessWeights(yarns: List<Yarn>): List<YarnWeight> = collect(yarns, ::WeightsCollector)
    suspend fun channels(yarns: List<Yarn>): List<String> =
        collect(yarns, ::PurchaseChannelsCollector)

    /**
     * The collector from make gets the whole list in one emit and passes its output to the
     * capturing FlowCollector. If it emits more than once, the last value is the one returned.
     */
    private suspend fun <R> collect(yarns: List<Yarn>, make: (FlowCollector<R>) -> FlowCollector<List<Yarn>>): R {
        var result: R? = null
        make(FlowCollector { result = it }).emit(yarns)
        @Suppress("UNCHECKED_CAST")
        return result as R
    }
}
