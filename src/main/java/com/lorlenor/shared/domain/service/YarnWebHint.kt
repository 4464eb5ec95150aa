package com.lorlenor.shared.domain.service

import com.lorlenor.shared.domain.model.FiberPart
import com.lorlenor.shared.domain.model.YarnWeight

/**
 * 联网查到的毛线描述。
 * 除 fiberParts（默认空列表）外字段都可空，默认构造即为空 hint。
 */
data class YarnWebHint(
    val fiberSummary: String? = null,
    val fiberParts: List<FiberPart> = emptyList(),
    val gaugeStitches: Double? = null,
    val gaugeRows: Double? = null,
    val gaugeNeedleMm: Double? = null,
    val weight: YarnWeight? = null,
    val note: String? = null,
)
