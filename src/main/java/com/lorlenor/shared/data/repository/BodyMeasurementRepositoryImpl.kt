/*
 * Stores body measurements in the database and marks one of them as active through an id kept in
 * the meta key-value table, with each operation run on Dispatchers.Default. get resolves the
 * active record. When no active id is stored, or the stored one matches no row, get promotes the
 * first listed measurement. When nothing is listed, it falls back to selectProfile. save and
 * delete keep the active id pointing at an existing listed row where one exists.
 */
package com.lorlenor.shared.data.repository

import com.lorlenor.shared.data.db.LorlenorDatabase
import com.lorlenor.shared.data.mapper.toDomain
import com.lorlenor.shared.domain.model.BodyMeasurement
import com.lorlenor.shared.domain.repository.BodyMeasurementRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BodyMeasurementRepositoryImpl(
    private val db: LorlenorDatabase,
) : BodyMeasurementRepository {

    private val queries get() = db.bodyMeasurementQueries
    private val metaQueries get() = db.metaQueries

    override suspend fun listAll(): List<BodyMeasurement> = withContext(Dispatchers.Default) {
        queries.selectAll().executeAsList().map { it.toDomain() }
    }

    override suspend fun getById(id: String): BodyMeasurement? = withContext(Dispatchers.Default) {
        queries.selectById(id).executeAsOneOrNull()?.toDomain()
    }

    override suspend fun getActiveId(): String? = withContext(Dispatchers.Default) {
        metaQueries.selectMeta(ACTIVE_META_KEY).executeAsOneOrNull()?.value_
    }

    /**
     * A null id removes the key instead of storing a value, so getActiveId then returns null.
     */
    override suspend fun setActiveId(id: String?) = withContext(Dispatchers.Default) {
        if (id == null) metaQueries.deleteMeta(ACTIVE_META_KEY) else metaQueries.upsertMeta(ACTIVE_META_KEY, id)
    }

    override suspend fun get(): BodyMeasurement? = withContext(Dispatchers.Default) {
        val activeId = getActiveId()
        if (activeId != null) {
            val m = getById(activeId)
            // An active id whose row no longer exists is skipped here and replaced below.
            if (m != null) return@withContext m
        }

        val all = listAll()
        if (all.isEmpty()) {
            // No saved measurements: fall back to the profile row
            return@withContext queries.selectProfile().executeAsOneOrNull()?.toDomain()
        }
        val first = all.first()
        // Persists the pick so later calls hit the active-id path; with rows a then b in
        // selectAll's order and no valid active id, a becomes active.
        setActiveId(first.id)
        first
    }

    override suspend fun save(measurement: BodyMeasurement) = withContext(Dispatchers.Default) {
        queries.upsertProfile(
            id = measurement.id,
            name = measurement.name,
            template_id = measurement.templateId,
            head_circumference = measurement.headCircumference,
            neck_circumference = measurement.neckCircumference,
            bust = measurement.bust,
            waist = measurement.waist,
            hip = measurement.hip,
            back_waist_hip_height = measurement.backWaistHipHeight,
            shoulder = measurement.shoulder,
            back_length = measurement.backLength,
            arm_length = measurement.armLength,
            armhole_circumference = measurement.armholeCircumference,
            upper_arm_circumference = measurement.upperArmCircumference,
            elbow_circumference = measurement.elbowCircumference,
            wrist_circumference = measurement.wristCircumference,
            under_bust = measurement.underBust,
            bust_separation = measurement.bustSeparation,
            waist_to_knee = measurement.waistToKnee,
            updated_at = measurement.updatedAt,
        )
        // Set as active if no active exists
        if (getActiveId() == null) {
            // Only the first save into an empty active slot claims it; saving a second measurement
            // leaves the earlier one active.
            setActiveId(measurement.id)
        }
    }

    override suspend fun delete(id: String) = withContext(Dispatchers.Default) {
        queries.deleteById(id)
        // Read after the row is removed: if the deleted row was active, the first remaining row is
        // promoted, or the key is cleared when none remain, so the id never names a deleted row.
        val activeId = getActiveId()
        if (activeId == id) {
            val remaining = listAll().firstOrNull()
            if (remaining != null) {
                setActiveId(remaining.id)
            } else {
                // Remove active key
                metaQueries.deleteMeta(ACTIVE_META_KEY)
            }
        }
    }

    companion object {
        private const val ACTIVE_META_KEY = "body_measurement_active_id"
    }
}
