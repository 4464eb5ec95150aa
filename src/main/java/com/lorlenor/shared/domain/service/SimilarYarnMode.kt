/*
 * Selects which comparison SimilarYarnFinder uses when picking similar yarns.
 */
package com.lorlenor.shared.domain.service

enum class SimilarYarnMode {
    SameName,
    SimilarThickness,
    SimilarColorFamily,
}
