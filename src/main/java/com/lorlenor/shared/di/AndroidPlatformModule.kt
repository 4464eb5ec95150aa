/*
 * Registers the Android implementation of YarnLibSyncRepository with Koin, built from five
 * dependencies that must be defined in other modules.
 */
package com.lorlenor.shared.di

import com.lorlenor.shared.data.db.LorlenorDatabase
import com.lorlenor.shared.data.yarnlib.AndroidYarnLibSyncRepository
import com.lorlenor.shared.domain.repository.RemoteConfigRepository
import com.lorlenor.shared.domain.repository.YarnLibSyncRepository
import com.lorlenor.shared.domain.yarnlib.YarnLibCatalog
import com.lorlenor.shared.platform.AppFileStore
import io.ktor.client.HttpClient
import org.koin.dsl.module

val androidPlatformModule = module {
    // single gives one shared instance, created on first request and reused by every later get.
    single<YarnLibSyncRepository> {
        // Dependencies are passed by position, so their order must match the constructor's
        // parameters.
        AndroidYarnLibSyncRepository(
            get<LorlenorDatabase>(),
            get<HttpClient>(),
            get<RemoteConfigRepository>(),
            get<YarnLibCatalog>(),
            get<AppFileStore>(),
        )
    }
}
