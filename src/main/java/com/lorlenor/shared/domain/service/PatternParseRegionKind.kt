/*
 * Names the four kinds of region a pattern parse distinguishes.
 */
package com.lorlenor.shared.domain.service

enum class PatternParseRegionKind {
    Yarn, Gauge, Size, Structure
}
