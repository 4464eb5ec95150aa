/*
 * Declares the app's Koin dependency graph as two modules. One module holds process-wide
 * singletons: the pattern import draft, the OCR indexer, and the Baidu Pan config, token store and
 * client. The other holds view-model factories that pull repositories, services and platform
 * gateways from the container and take screen arguments through Koin parameters. Because the
 * singletons are shared, every view model that asks for PatternImportDraft, PatternOcrIndexer or
 * BaiduPanClient receives the same instance. Each get<T>() here only succeeds at creation time if
 * some loaded module provides T; otherwise Koin throws when that view model is first requested.
 */
package com.lorlenor.app.di

import com.lorlenor.app.cloud.BaiduPanClient
import com.lorlenor.app.cloud.BaiduPanConfig
import com.lorlenor.app.cloud.BaiduPanTokenStore
import com.lorlenor.app.cloud.createBaiduPanConfig
import com.lorlenor.app.cloud.createBaiduPanTokenStore
import com.lorlenor.app.pattern.PatternImportDraft
import com.lorlenor.app.pattern.PatternOcrIndexer
import com.lorlenor.app.ui.me.MeViewModel
import com.lorlenor.app.ui.pattern.PatternDetailViewModel
import com.lorlenor.app.ui.pattern.PatternEditViewModel
import com.lorlenor.app.ui.pattern.PatternImportViewModel
import com.lorlenor.app.ui.pattern.PatternListViewModel
import com.lorlenor.app.ui.pattern.PatternMatchYarnViewModel
import com.lorlenor.app.ui.pattern.PatternReaderViewModel
import com.lorlenor.app.ui.pattern.PatternSummaryViewModel
import com.lorlenor.app.ui.project.ProjectAdjustStitchesViewModel
import com.lorlenor.app.ui.project.ProjectCreateViewModel
import com.lorlenor.app.ui.project.ProjectDetailViewModel
import com.lorlenor.app.ui.project.ProjectListViewModel
import com.lorlenor.app.ui.project.ProjectTimelineViewModel
import com.lorlenor.app.ui.project.ProjectXiaohongshuShareViewModel
import com.lorlenor.app.ui.tools.BarcodeGenerateViewModel
import com.lorlenor.app.ui.tools.BodyMeasurementsViewModel
import com.lorlenor.app.ui.tools.BrandDetailViewModel
import com.lorlenor.app.ui.tools.BrandListViewModel
import com.lorlenor.app.ui.tools.ChartFromDescriptionViewModel
import com.lorlenor.app.ui.tools.CloudDriveViewModel
import com.lorlenor.app.ui.tools.ColorworkEditorViewModel
import com.lorlenor.app.ui.tools.ColorworkFromImageViewModel
import com.lorlenor.app.ui.tools.GarmentEaseViewModel
import com.lorlenor.app.ui.tools.KnitReportViewModel
import com.lorlenor.app.ui.tools.KnitRowCounterViewModel
import com.lorlenor.app.ui.tools.YarnInboundReportViewModel
import com.lorlenor.app.ui.tools.YarnLibProductViewModel
import com.lorlenor.app.ui.yarn.YarnDetailViewModel
import com.lorlenor.app.ui.yarn.YarnEditViewModel
import com.lorlenor.app.ui.yarn.YarnListViewModel
import com.lorlenor.app.ui.yarn.YarnXianyuShareViewModel
import com.lorlenor.shared.domain.model.MotifStore
import com.lorlenor.shared.domain.model.ProjectBookmarkStore
import com.lorlenor.shared.domain.model.SavedReportStore
import com.lorlenor.shared.domain.model.YarnLibUserStore
import com.lorlenor.shared.domain.repository.BodyMeasurementRepository
import com.lorlenor.shared.domain.repository.CategoryRepository
import com.lorlenor.shared.domain.repository.EntitlementRepository
import com.lorlenor.shared.domain.repository.KnitStashRepository
import com.lorlenor.shared.domain.repository.PatternRepository
import com.lorlenor.shared.domain.repository.ProjectRepository
import com.lorlenor.shared.domain.repository.YarnRepository
import com.lorlenor.shared.domain.service.DeepSeekChatClient
import com.lorlenor.shared.domain.service.DeepSeekPatternParser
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
import com.lorlenor.shared.platform.BillingGateway
import com.lorlenor.shared.platform.PdfDocumentEngine
import com.lorlenor.shared.platform.ShareSheet
import io.ktor.client.HttpClient
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * Each single is built lazily on its first get and then kept for the life of the container, so any
 * state inside it outlives individual screens.
 */
val appModule = module {
    // One draft instance is injected into both PatternImportViewModel and CloudDriveViewModel, so
    // whatever one of them stores in it is visible to the other.
    single { PatternImportDraft() }
    // The indexer is a singleton, so the import and reader view models share it along with the OCR
    // cache it writes to.
    single { PatternOcrIndexer(get<PatternOcrCache>(), get<PdfDocumentEngine>()) }
    // The explicit type argument registers the result under the BaiduPanConfig type, which is what
    // get<BaiduPanConfig>() in the client definition below looks up.
    single<BaiduPanConfig> { createBaiduPanConfig() }
    single<BaiduPanTokenStore> { createBaiduPanTokenStore() }
    // A single client means MeViewModel and CloudDriveViewModel work against the same token store
    // and HTTP client instead of each holding their own session.
    single {
        BaiduPanClient(
            get<HttpClient>(), get<BaiduPanConfig>(), get<BaiduPanTokenStore>(), get<AppFileStore>(),
        )
    }
}

/**
 * A factory builds a new instance on every request. Lambdas with a destructured parameter list
 * read the values passed with parametersOf by position, so callers must supply them in exactly
 * this order and with these types.
 */
val viewModelModule = module {
    factory {
        YarnListViewModel(
            get<YarnRepository>(), get<AppFileStore>(), get<CategoryRepository>(), get<ProjectRepository>(),
        )
    }
    factory { (yarnId: String) -> YarnDetailViewModel(get<YarnRepository>(), get<PatternRepository>(), yarnId) }
    // All four values must be passed, in this order, but any of them may be null.
    factory { (yarnId: String?, barcode: String?, mode: String?, fromYarn: String?) ->
        YarnEditViewModel(
            get<YarnRepository>(), get<AppFileStore>(), get<YarnInfoLookup>(), get<YarnTextParser>(),
            get<YarnLibCatalog>(),
            yarnId, barcode, mode, fromYarn,
        )
    }
    // ShareSheet comes from the container, while the yarn to share is picked by the caller's id.
    factory { (yarnId: String) -> YarnXianyuShareViewModel(get<YarnRepository>(), get<ShareSheet>(), yarnId) }
    factory { BarcodeGenerateViewModel(get<YarnRepository>()) }

    factory {
        PatternListViewModel(
            get<PatternRepository>(), get<AppFileStore>(), get<CategoryRepository>(), get<PatternOcrCache>(),
            get<ProjectRepository>(), get<KnitStashRepository>(),
        )
    }
    // The OCR cache lets the detail screen read text that the shared indexer has already
    // extracted.
    factory { (patternId: String) ->
        PatternDetailViewModel(get<PatternRepository>(), get<YarnRepository>(), get<PatternOcrCache>(), patternId)
    }
    factory {
        PatternImportViewModel(
            get<PatternRepository>(), get<PatternImportDraft>(), get<AppFileStore>(), get<DeepSeekPatternParser>(),
            get<PatternOcrIndexer>(),
        )
    }
    factory { (patternId: String) ->
        PatternEditViewModel(get<PatternRepository>(), get<AppFileStore>(), get<YarnLibCatalog>(), patternId)
    }
    // initialCrop == true turns a null or false argument into false. For example,
    // parametersOf("p1", null, 3, null) opens page 3 with cropping off, while initialPage is
    // forwarded unchanged and may be null.
    factory { (patternId: String, projectId: String?, initialPage: Int?, initialCrop: Boolean?) ->
        PatternReaderViewModel(
            get<PatternRepository>(), get<ProjectRepository>(), get<PdfDocumentEngine>(), get<PatternOcrCache>(),
            get<PatternOcrIndexer>(), get<SizeHighlightService>(), get<ProjectBookmarkStore>(), get<AppFileStore>(),
            patternId, projectId, initialPage, initialCrop == true,
        )
    }
    factory { (patternId: String) -> PatternSummaryViewModel(get<PatternRepository>(), patternId) }
    factory { (patternId: String) ->
        PatternMatchYarnViewModel(get<PatternRepository>(), get<YarnRepository>(), patternId)
    }

    factory {
        ProjectListViewModel(
            get<ProjectRepository>(), get<CategoryRepository>(), get<PatternRepository>(),
            get<ProjectBookmarkStore>(),
        )
    }
    // Trace: preYarnIds " a, ,b " splits into " a", " ", "b " and ends as ["a", "b"]; null gives
    // an empty list, so the view model never receives null for this argument.
    factory { (patternId: String?, yarnId: String?, preYarnIds: String?) ->
        // Comma-separated yarn ids, trimmed and without blanks
        val ids = preYarnIds?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()
        ProjectCreateViewModel(
            get<ProjectRepository>(), get<PatternRepository>(), get<YarnRepository>(),
            get<BodyMeasurementRepository>(), get<AppFileStore>(), patternId, yarnId, ids,
        )
    }
    // The project detail screen shares ProjectBookmarkStore with the reader and list view models,
    // so bookmarks set in one are seen by the others.
    factory { (projectId: String) ->
        ProjectDetailViewModel(
            get<ProjectRepository>(), get<PatternRepository>(), get<YarnRepository>(),
            get<BodyMeasurementRepository>(), get<DeepSeekChatClient>(), get<ProjectBookmarkStore>(), projectId,
        )
    }
    factory { (projectId: String) ->
        ProjectTimelineViewModel(get<ProjectRepository>(), get<AppFileStore>(), projectId)
    }
    factory { (projectId: String) ->
        ProjectAdjustStitchesViewModel(
            get<ProjectRepository>(), get<YarnRepository>(), get<BodyMeasurementRepository>(), projectId,
        )
    }
    // Share view models resolve ShareSheet per instance, but which instance they get depends on
    // how ShareSheet is registered.
    factory { (projectId: String) ->
        ProjectXiaohongshuShareViewModel(
            get<ProjectRepository>(), get<PatternRepository>(), get<YarnRepository>(), get<ShareSheet>(), projectId,
        )
    }

    factory { BodyMeasurementsViewModel(get<BodyMeasurementRepository>()) }
    factory { GarmentEaseViewModel(get<BodyMeasurementRepository>()) }
    // MotifStore is injected into the description, image and editor colorwork screens, so motifs
    // they save go through the same store type.
    factory { ChartFromDescriptionViewModel(get<DeepSeekChartParser>(), get<MotifStore>()) }
    factory { ColorworkEditorViewModel(get<YarnRepository>(), get<YarnLibCatalog>(), get<MotifStore>()) }
    factory { ColorworkFromImageViewModel(get<MotifStore>()) }
    // The knit report and inbound report view models take the same three dependencies and differ
    // only in the class built.
    factory { KnitReportViewModel(get<ReportStatsService>(), get<SavedReportStore>(), get<ShareSheet>()) }
    // It needs nothing from the container, so each request simply yields a fresh counter with no
    // shared state.
    factory { KnitRowCounterViewModel() }
    factory { YarnInboundReportViewModel(get<ReportStatsService>(), get<SavedReportStore>(), get<ShareSheet>()) }
    // Both the client and the draft here are the appModule singletons, which ties the cloud drive
    // screen to the same session and draft as the Me and import screens.
    factory { CloudDriveViewModel(get<BaiduPanClient>(), get<AppFileStore>(), get<PatternImportDraft>()) }

    factory { BrandListViewModel(get<YarnLibCatalog>(), get<YarnLibUserStore>()) }
    // brandId is the only positional parameter; the catalog and user store come from the
    // container.
    factory { (brandId: String) -> BrandDetailViewModel(get<YarnLibCatalog>(), get<YarnLibUserStore>(), brandId) }

    // vendorId comes first and productId second, so swapping them in parametersOf would silently
    // load the wrong product.
    factory { (vendorId: String, productId: String) ->
        YarnLibProductViewModel(get<YarnLibCatalog>(), get<YarnLibUserStore>(), vendorId, productId)
    }

    // MeViewModel receives the same BaiduPanClient singleton as CloudDriveViewModel, so signing in
    // or out on one screen affects the other.
    factory {
        MeViewModel(
            get<EntitlementRepository>(), get<BillingGateway>(), get<ProLicenseClient>(), get<ProPayClient>(),
            get<BaiduPanClient>(), get<AppFileStore>(),
        )
    }
}

/**
 * The list holds appModule first and viewModelModule second. Koin resolves definitions lazily, so
 * this order does not gate resolution between the two modules.
 */
fun appModules(): List<Module> = listOf(appModule, viewModelModule)
