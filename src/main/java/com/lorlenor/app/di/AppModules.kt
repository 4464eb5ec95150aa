package com.lorlenor.app.di

import com.lorlenor.app.cloud.BaiduPanConfig
import com.lorlenor.app.cloud.BaiduPanTokenStore
import com.lorlenor.app.cloud.createBaiduPanConfig
import com.lorlenor.app.cloud.createBaiduPanTokenStore
import com.lorlenor.app.pattern.PatternImportDraft
import com.lorlenor.app.ui.project.ProjectAdjustStitchesViewModel
import com.lorlenor.app.ui.project.ProjectCreateViewModel
import com.lorlenor.app.ui.project.ProjectDetailViewModel
import com.lorlenor.app.ui.project.ProjectListViewModel
import com.lorlenor.app.ui.project.ProjectTimelineViewModel
import com.lorlenor.app.ui.project.ProjectXiaohongshuShareViewModel
import com.lorlenor.app.ui.tools.GarmentEaseViewModel
import com.lorlenor.app.ui.tools.YarnLibProductViewModel
import com.lorlenor.shared.domain.model.ProjectBookmarkStore
import com.lorlenor.shared.domain.model.YarnLibUserStore
import com.lorlenor.shared.domain.repository.BodyMeasurementRepository
import com.lorlenor.shared.domain.repository.CategoryRepository
import com.lorlenor.shared.domain.repository.KnitStashRepository
import com.lorlenor.shared.domain.repository.PatternRepository
import com.lorlenor.shared.domain.repository.ProjectRepository
import com.lorlenor.shared.domain.repository.YarnRepository
import com.lorlenor.shared.domain.service.DeepSeekChatClient
import com.lorlenor.shared.domain.service.PatternOcrCache
import com.lorlenor.shared.domain.yarnlib.YarnLibCatalog
import com.lorlenor.shared.platform.AppFileStore
import com.lorlenor.shared.platform.ShareSheet
import org.koin.core.module.Module
import org.koin.dsl.module

val appModule = module {
    // Kept as a single so the draft CloudDriveViewModel writes is the same instance
    // PatternImportViewModel reads. As a factory, each would get its own separate draft.
    single { PatternImportDraft() }
    single<BaiduPanConfig> { createBaiduPanConfig() }
    single<BaiduPanTokenStore> { createBaiduPanTokenStore() }
}

val viewModelModule = module {

    factory {
        ProjectListViewModel(
            get<ProjectRepository>(), get<CategoryRepository>(), get<PatternRepository>(),
            get<ProjectBookmarkStore>(),
        )
    }
    // A null or all-blank preYarnIds gives an empty list. Duplicates are kept, so "y1, ,y1,"
    // becomes [y1, y1].
    factory { (patternId: String?, yarnId: String?, preYarnIds: String?) ->
        // Comma-separated yarn ids, trimmed and without blanks
        val ids = preYarnIds?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()
        ProjectCreateViewModel(
            get<ProjectRepository>(), get<PatternRepository>(), get<YarnRepository>(),
            get<BodyMeasurementRepository>(), get<AppFileStore>(), patternId, yarnId, ids,
        )
    }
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
    factory { (projectId: String) ->
        ProjectXiaohongshuShareViewModel(
            get<ProjectRepository>(), get<PatternRepository>(), get<YarnRepository>(), get<ShareSheet>(), projectId,
        )
    }

    factory { GarmentEaseViewModel(get<BodyMeasurementRepository>()) }

    // Both ids are Strings, so swapping them in parametersOf still compiles and resolves, but each
    // value reaches the other parameter.
    factory { (vendorId: String, productId: String) ->
        YarnLibProductViewModel(get<YarnLibCatalog>(), get<YarnLibUserStore>(), vendorId, productId)
    }

}

/**
 * viewModelModule resolves singles declared in appModule (PatternImportDraft, PatternOcrIndexer,
 * BaiduPanClient), so both must be loaded into the same Koin application.
 */
fun appModules(): List<Module> = listOf(appModule, viewModelModule)
