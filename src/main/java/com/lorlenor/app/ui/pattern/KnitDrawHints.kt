package com.lorlenor.app.ui.pattern

/** 针法绘制提示。 */
data class KnitDrawHints(
    val neck: NeckStyle,
    val ribHem: Boolean,
    val ribNeck: Boolean,
    val ribCuff: Boolean,
    val raglan: Boolean,
    val topDown: Boolean,
    val inTheRound: Boolean,
)
