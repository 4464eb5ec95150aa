package com.lorlenor.shared.domain.model

/**
 * 已拥有的织针。
 */
data class OwnedNeedle(
    val id: String,
    /** 针尺寸（毫米）。 */
    val mm: Double,
    val kind: NeedleKind,
    /** 长度（厘米，可选）。 */
    val lengthCm: Double? = null,
    /** 备注。 */
    val note: String = "",
    /** 数量。 */
    val quantity: Int = 1,
)
