/*
 * Holds one named set of body measurements linked to a template. Each measurement is nullable, so
 * a set can be partly filled, and it carries an update timestamp as a Long.
 */
package com.lorlenor.shared.data.db

data class Body_measurement(
    val id: String,
    val name: String,
    val template_id: String,
    val head_circumference: Double?,
    val neck_circumference: Double?,
    val bust: Double?,
    val waist: Double?,
    val hip: Double?,
    val back_waist_hip_height: Double?,
    val shoulder: Double?,
    val back_length: Double?,
    val arm_length: Double?,
    val armhole_circumference: Double?,
    val upper_arm_circumference: Double?,
    val elbow_circumference: Double?,
    val wrist_circumference: Double?,
    val under_bust: Double?,
    val bust_separation: Double?,
    val waist_to_knee: Double?,
    val updated_at: Long,
)
