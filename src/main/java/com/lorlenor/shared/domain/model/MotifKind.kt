/*
 * Enumerates the three motif kinds: KnitChart, Colorwork and Manual.
 */
package com.lorlenor.shared.domain.model

enum class MotifKind {
    KnitChart,
    Colorwork,
    Manual
}
