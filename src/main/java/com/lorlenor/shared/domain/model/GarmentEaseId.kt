/*
 * Garment fit presets, each pairing a label with a bust-ease range in centimetres.
 */
package com.lorlenor.shared.domain.model

enum class GarmentEaseId(val labelZh: String, val bustEaseMinCm: Double, val bustEaseMaxCm: Double) {
    PulloverRelaxed("宽松套头衫", 8.0, 12.0),
    VestFitted("修身背心", 2.0, 4.0),
}
