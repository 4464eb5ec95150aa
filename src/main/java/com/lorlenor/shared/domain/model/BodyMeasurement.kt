/*
 * Holds one named set of body measurements tied to a template, with every measurement optional and
 * an update timestamp.
 */
package com.lorlenor.shared.domain.model

data class BodyMeasurement(
    val id: String,
    val name: String,
    val templateId: String,
    val headCircumference: Double?,
    val neckCircumference: Double?,
    val bust: Double?,
    val hip: Double?,
    val waist: Double?,
    val backWaistHipHeight: Double?,
    val shoulder: Double?,
    val backLength: Double?,
    val armLength: Double?,
    val armholeCircumference: Double?,
    val upperArmCircumference: Double?,
    val elbowCircumference: Double?,
    val wristCircumference: Double?,
    val underBust: Double?,
    val bustSeparation: Double?,
    val waistToKnee: Double?,
    val updatedAt: Long,
) {
    /**
     * Torso length has no field of its own and reads backLength.
     */
    val torsoLength: Double? get() = backLength
}
