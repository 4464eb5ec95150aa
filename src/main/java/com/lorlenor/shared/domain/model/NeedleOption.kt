package com.lorlenor.shared.domain.model

/** 一个可选的针尺寸（毫米）。 */
data class NeedleOption(val mm: Double, val label: String)
