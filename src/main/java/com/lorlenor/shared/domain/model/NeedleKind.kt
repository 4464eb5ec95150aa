/*
 * Lists the two needle kinds, each with a Chinese display label.
 */
package com.lorlenor.shared.domain.model

/** 针具种类。 */
enum class NeedleKind {
    Circular, Straight;

    fun labelZh(): String = when (this) {
        Circular -> "环形针"
        Straight -> "直针"
    }
}
