package com.lorlenor.shared.domain.yarn

import com.lorlenor.shared.domain.model.Yarn

/** 同款毛线的分组 */
data class YarnProductGroup(
    val key: String,
    val nameLabel: String,
    val fiberLabel: String,
    val thicknessLabel: String,
    val brandLabel: String,  // 品牌
    val yarns: List<Yarn>,
)
