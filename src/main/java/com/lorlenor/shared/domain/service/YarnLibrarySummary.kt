/*
 * Holds the totals and rankings that summarize a yarn library, with nullable fields for values
 * that may be unknown, such as total spend.
 */
package com.lorlenor.shared.domain.service

data class YarnLibrarySummary(
    val skeinCount: Int,
    val productCount: Int,
    val totalGrams: Double,
    val totalSpendYuan: Double?,
    val spendKnownCount: Int,
    val topFiber: String?,
    val fiberSlices: List<YarnFiberSlice>,
    val mostExpensiveLabel: String?,
    val topColorFamily: String?,
    val mostUsedLabel: String?,
    val favorites: List<String>,
)
