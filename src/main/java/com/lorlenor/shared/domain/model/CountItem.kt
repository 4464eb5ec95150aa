package com.lorlenor.shared.domain.model

/** 统计项。 */
data class CountItem(val label: String, val count: Int)
