/*
 * Pairs a Yarn with a score, reasons and a grade defaulting to NONE.
 */
package com.lorlenor.shared.domain.model

data class YarnMatchCandidate(
    val yarn: Yarn,
    val score: Int,
    val reasons: List<String>,
    val grade: YarnMatchGrade = YarnMatchGrade.NONE,
)
