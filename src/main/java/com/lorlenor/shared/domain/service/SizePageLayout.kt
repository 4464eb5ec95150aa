/*
 * Carries one page's column index, size count and header label list.
 */
package com.lorlenor.shared.domain.service

data class SizePageLayout(
    val columnIndex: Int,
    val sizeCount: Int,
    val headerLabels: List<String>,
)
