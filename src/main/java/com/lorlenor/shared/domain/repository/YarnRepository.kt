package com.lorlenor.shared.domain.repository

import com.lorlenor.shared.domain.model.Project
import com.lorlenor.shared.domain.model.Yarn
import com.lorlenor.shared.domain.model.YarnFilter
import kotlinx.coroutines.flow.Flow

/**
 * 毛线仓库接口。
 */
interface YarnRepository {
    /**
     * Callers that pass no filter get a default-constructed YarnFilter.
     */
    fun observeAll(filter: YarnFilter = YarnFilter()): Flow<List<Yarn>>
    suspend fun listAll(): List<Yarn>
    /**
     * Null when no yarn has this id.
     */
    suspend fun getById(id: String): Yarn?
    /** 按条形码精确查找。 */
    suspend fun findByBarcode(barcode: String): Yarn?
    suspend fun upsert(yarn: Yarn)
    suspend fun delete(id: String)
    /** 使用该毛线的项目。 */
    suspend fun projectsUsingYarn(yarnId: String): List<Project>
    /** Renames a storage location on every yarn that has it, ignoring case; null clears it. */
    suspend fun renameStorageLocation(from: String, to: String?)
    /** Renames a purchase channel on every yarn that has it, ignoring case; null clears it. */
    suspend fun renamePurchaseChannel(from: String, to: String?)
}
