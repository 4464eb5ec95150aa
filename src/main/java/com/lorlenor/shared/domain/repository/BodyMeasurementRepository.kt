/*
 * Suspending store for many BodyMeasurement records plus a nullable active id, which
 * setActiveId(null) clears. get() takes no id, unlike getById.
 */
package com.lorlenor.shared.domain.repository

import com.lorlenor.shared.domain.model.BodyMeasurement

interface BodyMeasurementRepository {
    suspend fun get(): BodyMeasurement?
    suspend fun listAll(): List<BodyMeasurement>
    suspend fun getById(id: String): BodyMeasurement?
    suspend fun getActiveId(): String?
    suspend fun setActiveId(id: String?)
    suspend fun save(measurement: BodyMeasurement)
    suspend fun delete(id: String)
}
