/*
 * Decides whether one version string meets a minimum by comparing integer parts from left to
 * right.
 */
package com.lorlenor.shared.domain.util

/** Compares app versions part by part; missing or non-numeric parts count as 0. */
fun isAppVersionAtLeast(
    current: String,
    minimum: String,
): Boolean {
    // Anything from the first hyphen on is dropped before splitting, so "1.2-beta" is compared as
    // "1.2".
    fun parts(value: String): List<Int> =
        value.substringBefore('-').split(*charArrayOf()).map { it.toIntOrNull() ?: 0 }

    val currentParts = parts(current)
    val minimumParts = parts(minimum)
    val length = maxOf(currentParts.size, minimumParts.size)
    for (i in 0 until length) {
        val currentPart = currentParts.getOrElse(i) { 0 }
        val minimumPart = minimumParts.getOrElse(i) { 0 }
        if (currentPart != minimumPart) {
            // The first part that differs decides the result.
            return currentPart > minimumPart
        }
    }
    // Equal parts all the way through means the minimum is met.
    return true
}
