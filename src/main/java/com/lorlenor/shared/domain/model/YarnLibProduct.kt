/*
 * Immutable record of one yarn product in the library, holding fiber makeup, weight, gauge, put-up
 * size, colors and aliases. key() gives the identifier that tags the product in user data.
 */
package com.lorlenor.shared.domain.model

/** 一个款; [key] = "vendorId/id". */
data class YarnLibProduct(
    val id: String,
    val vendorId: String,
    val name: String,
    val nameZh: String?,
    val brand: String,
    val manufacturer: String?,
    val fiberParts: List<FiberPart>,
    val weight: YarnWeight?,
    val nmValue: Double?,
    val thicknessMode: ThicknessMode?,
    val yarnForm: YarnForm?,
    /** 针距/行距 (可空). */
    val gaugeStitches: Double?,
    val gaugeRows: Double?,
    val gaugeNeedleMm: Double?,
    val putupGrams: Double?,
    val putupMeters: Double?,
    val yarnCount: String?,
    val notes: String?,
    val colors: List<YarnLibColor>,
    val aliases: List<String>,
    /** 收录时间 (毫秒); 0=未标记. */
    val addedAtMs: Long = 0L,
) {
    /**
     * Joins vendor and product id, so vendor "v1" with id "a7" gives "v1/a7". This matches the key
     * YarnLibUserStore builds for favorites and seen sets, so the two must stay in step.
     */
    fun key(): String = "$vendorId/$id"
}
