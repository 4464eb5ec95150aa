/*
 * Registers the app's shared singletons with Koin so that each is built lazily, once, on first
 * request. The SQL driver feeds LorlenorDatabase, which backs the repositories and the
 * remote-config repository. One HttpClient, together with remote config, feeds the chat, license
 * and pay clients, and the chat client in turn feeds the AI parsers. A file store backs the local
 * stores, and the report and mention services sit on top of the repositories and stores. Because
 * Koin resolves `get()` at creation time, the order of declarations inside the module does not
 * matter.
 */
package com.lorlenor.shared.di

import app.cash.sqldelight.db.SqlDriver
import com.lorlenor.shared.data.brand.BrandCatalog
import com.lorlenor.shared.data.brand.BuiltinBrandCatalog
import com.lorlenor.shared.data.db.DatabaseDriverFactory
import com.lorlenor.shared.data.db.LorlenorDatabase
import com.lorlenor.shared.data.repository.BodyMeasurementRepositoryImpl
import com.lorlenor.shared.data.repository.CategoryRepositoryImpl
import com.lorlenor.shared.data.repository.EntitlementRepositoryImpl
import com.lorlenor.shared.data.repository.KnitStashRepositoryImpl
import com.lorlenor.shared.data.repository.PatternRepositoryImpl
import com.lorlenor.shared.data.repository.ProjectRepositoryImpl
import com.lorlenor.shared.data.repository.RemoteConfigRepositoryImpl
import com.lorlenor.shared.data.repository.YarnRepositoryImpl
import com.lorlenor.shared.domain.mention.MentionDirectory
import com.lorlenor.shared.domain.model.CustomStitchStore
import com.lorlenor.shared.domain.model.MotifStore
import com.lorlenor.shared.domain.model.NeedleInventoryStore
import com.lorlenor.shared.domain.model.ProjectBookmarkStore
import com.lorlenor.shared.domain.model.SavedReportStore
import com.lorlenor.shared.domain.model.YarnLibUserStore
import com.lorlenor.shared.domain.repository.BodyMeasurementRepository
import com.lorlenor.shared.domain.repository.CategoryRepository
import com.lorlenor.shared.domain.repository.EntitlementRepository
import com.lorlenor.shared.domain.repository.KnitStashRepository
import com.lorlenor.shared.domain.repository.PatternRepository
import com.lorlenor.shared.domain.repository.ProjectRepository
import com.lorlenor.shared.domain.repository.RemoteConfigRepository
import com.lorlenor.shared.domain.repository.YarnRepository
import com.lorlenor.shared.domain.service.DeepSeekChatClient
import com.lorlenor.shared.domain.service.DeepSeekPatternParser
import com.lorlenor.shared.domain.service.DeepSeekSizeHighlightParser
import com.lorlenor.shared.domain.service.PatternOcrCache
import com.lorlenor.shared.domain.service.ProLicenseClient
import com.lorlenor.shared.domain.service.ProPayClient
import com.lorlenor.shared.domain.service.ReportStatsService
import com.lorlenor.shared.domain.service.SizeHighlightService
import com.lorlenor.shared.domain.service.YarnInfoLookup
import com.lorlenor.shared.domain.service.YarnTextParser
import com.lorlenor.shared.domain.service.chart.DeepSeekChartParser
import com.lorlenor.shared.domain.yarnlib.YarnLibCatalog
import com.lorlenor.shared.platform.AppFileStore
import com.lorlenor.shared.platform.DeviceIdentity
import com.lorlenor.shared.platform.createHttpClient
import com.lorlenor.shared.platform.RemoteConfigBootstrap
import io.ktor.client.HttpClient
import org.koin.core.module.Module
import org.koin.dsl.module

val dataModule = module {
    // One driver and one LorlenorDatabase for the app's lifetime; every repository below receives
    // this same instance.
    single<SqlDriver> { get<DatabaseDriverFactory>().createDriver() }
    // `get()` resolves the SqlDriver above by type, so the database always wraps that single
    // driver.
    single { LorlenorDatabase(get()) }

    // Each repository's `get()` resolves to the one LorlenorDatabase, so all of them share one
    // connection and one set of generated queries.
    single<YarnRepository> { YarnRepositoryImpl(get()) }
    single<PatternRepository> { PatternRepositoryImpl(get()) }
    single<ProjectRepository> { ProjectRepositoryImpl(get()) }
    single<KnitStashRepository> { KnitStashRepositoryImpl(get()) }
    single<CategoryRepository> { CategoryRepositoryImpl(get()) }
    single<EntitlementRepository> { EntitlementRepositoryImpl(get()) }
    single<BodyMeasurementRepository> { BodyMeasurementRepositoryImpl(get()) }

    // Built without dependencies, so it is available even before the database or network is ready.
    single<BrandCatalog> { BuiltinBrandCatalog() }

    // Shared by remote config and by the chat, license and pay clients, so they all use one
    // connection pool and one plugin configuration.
    single<HttpClient> { createHttpClient() }
    single<RemoteConfigRepository> {
        // Resolution fails here on first use unless a RemoteConfigBootstrap definition is loaded
        // into the same Koin application; its URL and version name are read once and fixed for the
        // app's lifetime.
        val bootstrap = get<RemoteConfigBootstrap>()
        RemoteConfigRepositoryImpl(
            db = get(),
            httpClient = get(),
            configUrl = bootstrap.configUrl,
            appVersionName = bootstrap.appVersionName,
        )
    }
    // Takes the remote-config repository, so chat requests depend on config that the repository
    // provides.
    single { DeepSeekChatClient(httpClient = get(), configRepository = get()) }
    single { ProLicenseClient(httpClient = get(), remoteConfig = get(), deviceIdentity = get()) }
    single { ProPayClient(httpClient = get(), remoteConfig = get(), deviceIdentity = get()) }
    single { DeepSeekPatternParser(chatClient = get()) }
    single { DeepSeekSizeHighlightParser(chatClient = get()) }
    single { YarnInfoLookup(chatClient = get()) }
    single { YarnTextParser(chatClient = get()) }
    single { DeepSeekChartParser(chatClient = get()) }
    // The OCR cache and SizeHighlightService share one instance, so cached OCR results are seen by
    // the highlight logic.
    single { PatternOcrCache(fileStore = get()) }
    single { SizeHighlightService(ocrCache = get(), aiParser = get()) }
    single { CustomStitchStore(fileStore = get()) }
    single { MotifStore(fileStore = get()) }
    single { NeedleInventoryStore(fileStore = get()) }
    single { YarnLibUserStore(fileStore = get()) }
    single { ProjectBookmarkStore(fileStore = get()) }
    single { SavedReportStore(fileStore = get()) }
    single { ReportStatsService(projectRepo = get(), yarnRepo = get(), patternRepo = get(), categoryRepo = get()) }
    // The explicit type argument pins the `yarns` lookup to the YarnRepository binding; the other
    // arguments are inferred from MentionDirectory's parameter types.
    single { MentionDirectory(yarns = get<YarnRepository>(), patterns = get(), projects = get(), yarnLib = get(), customStitches = get()) }
}

val domainModule = module {
}

/**
 * Pass this list to Koin's `modules(...)` alongside definitions for the driver factory, bootstrap,
 * file store and device identity requested above.
 */
fun sharedModules(): List<Module> = listOf(dataModule, domainModule)
