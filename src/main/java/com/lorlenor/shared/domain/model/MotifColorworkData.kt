/*
 * Holds a kotlinx-serializable colorwork grid's dimensions, per-cell Int values and slot list.
 */
package com.lorlenor.shared.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class MotifColorworkData(
    val columns: Int,
    val rowCount: Int,
    val cellSlots: List<Int>,
    val slots: List<MotifColorworkSlot>,
)
