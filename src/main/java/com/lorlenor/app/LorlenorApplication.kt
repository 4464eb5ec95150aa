/*
 * Prepares process-wide state at app start: it publishes the Application as a static instance and
 * lets LibraryBackup apply a pending restore and adopt an older local database. Only after that
 * does it start Koin, with the app modules, the shared Android platform module and a module that
 * binds platform interfaces to Android implementations. Because the database file steps run before
 * Koin starts, no Koin single exists yet while they run.
 */
package com.lorlenor.app

import android.app.Application
import com.lorlenor.app.di.appModules
import com.lorlenor.app.platform.LibraryBackup
import com.lorlenor.shared.data.db.DatabaseDriverFactory
import com.lorlenor.shared.data.db.LorlenorDatabase
import com.lorlenor.shared.data.repository.AppSettingsRepositoryImpl
import com.lorlenor.shared.data.yarnlib.FileYarnLibCatalog
import com.lorlenor.shared.di.androidPlatformModule
import com.lorlenor.shared.domain.repository.AppSettingsRepository
import com.lorlenor.shared.domain.yarnlib.YarnLibCatalog
import com.lorlenor.shared.initKoin
import com.lorlenor.shared.platform.AndroidAppFileStore
import com.lorlenor.shared.platform.AndroidBillingGateway
import com.lorlenor.shared.platform.AndroidDeviceIdentity
import com.lorlenor.shared.platform.AndroidPdfDocumentEngine
import com.lorlenor.shared.platform.AndroidShareSheet
import com.lorlenor.shared.platform.AppFileStore
import com.lorlenor.shared.platform.BillingGateway
import com.lorlenor.shared.platform.DeviceIdentity
import com.lorlenor.shared.platform.PdfDocumentEngine
import com.lorlenor.shared.platform.RemoteConfigBootstrap
import com.lorlenor.shared.platform.ShareSheet
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.logger.Level
import org.koin.dsl.module

class LorlenorApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Set first so code reached from the calls below can read instance; reading the lateinit
        // before this assignment throws.
        instance = this
        LibraryBackup.applyPendingRestoreIfNeeded(this)
        LibraryBackup.adoptLegacyLocalDatabaseIfNeeded(this)
        initKoin(appModules() + androidPlatformModule + module {
            single { DatabaseDriverFactory(androidContext()) }
            single<AppFileStore> { AndroidAppFileStore(androidContext()) }
            single<PdfDocumentEngine> { AndroidPdfDocumentEngine() }
            single<ShareSheet> { AndroidShareSheet(androidContext()) }
            single<BillingGateway> { AndroidBillingGateway(androidContext()) }
            single<DeviceIdentity> { AndroidDeviceIdentity(androidContext()) }
            // get() resolves the catalog's dependency by type from whichever loaded module binds
            // it.
            single<YarnLibCatalog> { FileYarnLibCatalog(get()) }
            single<AppSettingsRepository> {
                AppSettingsRepositoryImpl(
                    get<LorlenorDatabase>(),
                    "YOUR_API_KEY",
                )
            }
            // Both constructor arguments are fixed string literals, so changing the endpoint or
            // version string means editing this line.
            single<RemoteConfigBootstrap> {
                RemoteConfigBootstrap(
                    "https://api.example/v1/config",
                    "0.3.8-xianwai",
                )
            }
        }) {
            androidLogger(Level.ERROR)
            // Koin builds a single when it is first requested, so the androidContext() calls in
            // the bindings above find the context registered here.
            androidContext(this@LorlenorApplication)
        }
    }

    companion object {
        /**
         * Volatile publishes the reference to other threads, and the private setter leaves
         * onCreate as the only writer.
         */
        @Volatile
        lateinit var instance: LorlenorApplication
            private set
    }
}
