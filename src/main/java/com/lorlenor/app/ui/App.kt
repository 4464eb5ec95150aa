/*
 * Builds the app shell. App waits out the minimum splash time and the remote config's block
 * reason, then AppChrome wraps the navigation host with the shared top bar, the bottom bar,
 * scanner key handling and the in-app row counter float. The top-bar state holders are created
 * once per chrome and handed to screens through composition locals, so screens supply the title,
 * back action, actions, overflow and header area while this file draws them. AppNavHost maps each
 * route to its screen through destination, which declares query placeholders as nullable
 * arguments; arg reads them back, with an empty value read as null.
 */
package com.lorlenor.app.ui

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onKeyEvent
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.lorlenor.app.navigation.Routes
import com.lorlenor.app.navigation.TopLevelDestination
import com.lorlenor.app.navigation.isTopLevelRoute
import com.lorlenor.app.navigation.keepsBottomBar
import com.lorlenor.app.navigation.topLevelOf
import com.lorlenor.app.platform.YarnBarcodeCodes
import com.lorlenor.app.ui.components.BarcodeScanBuffer
import com.lorlenor.app.ui.components.BrandSplashScreen
import com.lorlenor.app.ui.components.LocalTopBarActions
import com.lorlenor.app.ui.components.LocalTopBarActionsBeforeOverflow
import com.lorlenor.app.ui.components.LocalTopBarHeaderExtra
import com.lorlenor.app.ui.components.LocalTopBarOverflow
import com.lorlenor.app.ui.components.LocalTopBarOverride
import com.lorlenor.app.ui.components.PicassoIcon
import com.lorlenor.app.ui.components.PicassoNavIconSize
import com.lorlenor.app.ui.components.RemoteConfigBlockScreen
import com.lorlenor.app.ui.components.TopBarActionButtons
import com.lorlenor.app.ui.components.TopBarActionButtonsBeforeOverflow
import com.lorlenor.app.ui.components.TopBarActionsBeforeOverflowState
import com.lorlenor.app.ui.components.TopBarActionsState
import com.lorlenor.app.ui.components.TopBarHeaderExtraState
import com.lorlenor.app.ui.components.TopBarOverflowMenuButton
import com.lorlenor.app.ui.components.TopBarOverflowState
import com.lorlenor.app.ui.components.TopBarOverrideState
import com.lorlenor.app.ui.me.AboutDocScreen
import com.lorlenor.app.ui.me.AboutScreen
import com.lorlenor.app.ui.me.FeedbackScreen
import com.lorlenor.app.ui.me.MeBackupScreen
import com.lorlenor.app.ui.me.MeScreen
import com.lorlenor.app.ui.me.ProUpgradeScreen
import com.lorlenor.app.ui.theme.LorlenorTheme
import com.lorlenor.app.ui.tools.BarcodeGenerateScreen
import com.lorlenor.app.ui.tools.BodyMeasurementsScreen
import com.lorlenor.app.ui.tools.BrandDetailScreen
import com.lorlenor.app.ui.tools.BrandListScreen
import com.lorlenor.app.ui.tools.ChartFromDescriptionScreen
import com.lorlenor.app.ui.tools.CloudDriveScreen
import com.lorlenor.app.ui.yarn.YarnDetailScreen
import com.lorlenor.app.ui.yarn.YarnEditScreen
import com.lorlenor.app.ui.yarn.YarnListScreen
import com.lorlenor.app.ui.yarn.YarnScanScreen
import com.lorlenor.app.ui.yarn.YarnXianyuShareScreen
import com.lorlenor.app.ui.tools.ColorworkEditorScreen
import com.lorlenor.app.ui.tools.ColorworkFromImageScreen
import com.lorlenor.app.ui.tools.GarmentEaseScreen
import com.lorlenor.app.ui.tools.KnitReportScreen
import com.lorlenor.app.ui.tools.KnitRowCounterInAppFloatHost
import com.lorlenor.app.ui.tools.KnitRowCounterScreen
import com.lorlenor.app.ui.tools.MotifDetailScreen
import com.lorlenor.app.ui.tools.MotifLibraryScreen
import com.lorlenor.app.ui.tools.NeedleInventoryScreen
import com.lorlenor.app.ui.tools.NeedleSizeConverterScreen
import com.lorlenor.app.ui.tools.NewArrivalsScreen
import com.lorlenor.app.ui.tools.StitchAddScreen
import com.lorlenor.app.ui.tools.StitchDetailScreen
import com.lorlenor.app.ui.tools.StitchListScreen
import com.lorlenor.app.ui.tools.ToolsHubScreen
import com.lorlenor.app.ui.tools.YarnInboundReportScreen
import com.lorlenor.app.ui.tools.YarnLibProductScreen
import com.lorlenor.shared.domain.repository.RemoteConfigRepository
import com.lorlenor.shared.domain.repository.YarnLibSyncRepository
import com.lorlenor.shared.domain.repository.YarnRepository
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import com.lorlenor.app.ui.pattern.PatternListScreen
import com.lorlenor.app.ui.pattern.PatternEditScreen
import com.lorlenor.app.ui.pattern.PatternImportScreen
import com.lorlenor.app.ui.pattern.PatternDetailScreen
import com.lorlenor.app.ui.pattern.PatternSummaryScreen
import com.lorlenor.app.ui.pattern.PatternMatchYarnScreen
import com.lorlenor.app.ui.pattern.PatternReaderScreen

/**
 * The app's root: the brand splash until its minimum time is up (the first frame releases the
 * system splash through [onFirstFrame]), the remote-config block screen while the config blocks
 * the app, else the top bar, the bottom bar and the navigation host.
 */
@Composable
fun App(onFirstFrame: () -> Unit) {
    // Everything, splash and block screen included, is drawn inside the app theme.
    LorlenorTheme {
        // The flag starts false whenever App enters composition, so the splash stays until the
        // state handed to awaitSplashMinDone turns true.
        val splashMinDone = remember { mutableStateOf(false) }
        LaunchedEffect(Unit) { awaitSplashMinDone(splashMinDone) }
        val remoteConfigRepo = koinInject<RemoteConfigRepository>()
        val yarnLibSync = koinInject<YarnLibSyncRepository>()
        // Offline or with a failing server the app starts with the config it has.
        LaunchedEffect(Unit) { runCatching { refreshRemoteConfig(remoteConfigRepo, yarnLibSync) } }
        // A non-null reason replaces the whole app with the block screen, and a later null brings
        // the app back.
        val blockReason by remoteConfigRepo.blockReason.collectAsState()
        // Copied to a local val so the smart cast to non-null works in the when branch below.
        val reason = blockReason
        when {
            // The splash is checked first, so a block reason only shows once the minimum splash
            // time has passed.
            !splashMinDone.value -> BrandSplashScreen(onReady = onFirstFrame)
            reason != null -> RemoteConfigBlockScreen(reason)
            else -> AppChrome()
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AppChrome() {
    // The nav controller and the five bar states are remembered, so they live as long as AppChrome
    // stays composed.
    val navController = rememberNavController()
    val overflow = remember { TopBarOverflowState() }
    val headerExtra = remember { TopBarHeaderExtraState() }
    val override = remember { TopBarOverrideState() }
    val actions = remember { TopBarActionsState() }
    val actionsBeforeOverflow = remember { TopBarActionsBeforeOverflowState() }
    val backStackEntry by navController.currentBackStackEntryAsState()
    // This is the matched destination's route pattern, placeholders included, not the concrete
    // path; it is null before the graph has a current entry.
    val route = backStackEntry?.destination?.route
    val overrideTitle = override.title
    // Tab roots and pages that set an override use this bar; other pages bring their own.
    val showTopBar = isTopLevelRoute(route) || overrideTitle != null
    // The bottom bar is decided apart from the top bar, so a page can show one without the other.
    val showBottomBar = keepsBottomBar(route)
    // Whether any chrome shows at all is what drives the focus request below.
    val showChrome = showTopBar || showBottomBar

    val yarnRepo = koinInject<YarnRepository>()
    // The scope is tied to AppChrome, so a lookup still running when it leaves composition is
    // cancelled.
    val scope = rememberCoroutineScope()
    // A keyboard-wedge scanner's code opens its yarn, or the new-yarn form with the code.
    val scanKeys = remember {
        ScanKeyHandler(
            BarcodeScanBuffer { code ->
                scope.launch {
                    // Each lookup key for the code is tried in order and the first yarn found
                    // wins; when none matches, the edit route gets the raw code as its barcode.
                    val yarn = YarnBarcodeCodes.lookupKeys(code).firstNotNullOfOrNull { yarnRepo.findByBarcode(it) }
                    navController.navigate(if (yarn != null) Routes.yarnDetail(yarn.id) else Routes.yarnEdit(barcode = code))
                }
            },
        )
    }
    val focusRequester = remember { FocusRequester() }
    // Reruns each time the chrome appears or disappears.
    LaunchedEffect(showChrome) { requestChromeFocus(showChrome, focusRequester) }

    CompositionLocalProvider(
        LocalTopBarOverflow provides overflow,
        LocalTopBarHeaderExtra provides headerExtra,
        LocalTopBarOverride provides override,
        LocalTopBarActions provides actions,
        LocalTopBarActionsBeforeOverflow provides actionsBeforeOverflow,
    ) {
        // onKeyEvent only sees keys while this Box or a child has focus, hence the focus requester
        // and focusable on it.
        Box(Modifier.fillMaxSize().focusRequester(focusRequester).focusable().onKeyEvent(scanKeys)) {
            // The Scaffold padding keeps screen content clear of whichever bars are showing.
            Scaffold(
                topBar = {
                    if (showTopBar) {
                        Column {
                            // The title prefers the page override, then the current tab's label,
                            // else empty; a back button shows only when a page sets
                            // override.onBack.
                            TopAppBar(
                                title = { Text(overrideTitle ?: topLevelOf(route)?.label.orEmpty()) },
                                navigationIcon = {
                                    override.onBack?.let { onBack -> IconButton(onClick = onBack) { backIcon() } }
                                },
                                actions = {
                                    if (route == Routes.YARN) {
                                        // The scan shortcut is added only on the yarn list route,
                                        // ahead of the screen-provided actions.
                                        IconButton(onClick = { navController.navigate(Routes.SCAN) }) { scanGlyph() }
                                    }
                                    TopBarActionButtons()
                                    TopBarActionButtonsBeforeOverflow()
                                    TopBarOverflowMenuButton()
                                },
                            )
                            // A screen's header content sits directly under the TopAppBar, inside
                            // the same top-bar slot.
                            headerExtra.content?.invoke()
                        }
                    }
                },
                bottomBar = {
                    if (showBottomBar) BottomBar(navController, route)
                },
            ) { padding ->
                AppNavHost(navController, Modifier.padding(padding))
            }
            // Drawn after the Scaffold in the same Box, so the float lies above every screen and
            // both bars.
            KnitRowCounterInAppFloatHost()
        }
    }
}

@Composable
private fun BottomBar(navController: NavHostController, route: String?) {
    // A nested page maps to its tab through topLevelOf, so that tab stays selected; null selects
    // none.
    val current = topLevelOf(route)
    NavigationBar {
        // One item per TopLevelDestination entry, in declaration order.
        TopLevelDestination.entries.forEach { destination ->
            NavigationBarItem(
                selected = destination == current,
                onClick = {
                    navController.navigate(destination.route) {
                        // Tab switching pops back to the graph's start destination while saving
                        // that stack's state, avoids stacking a second copy of the tab, and
                        // restores the chosen tab's saved stack.
                        popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                        launchSingleTop = true
                        restoreState = true
                    }
                },
                icon = { PicassoIcon(destination.icon, size = PicassoNavIconSize) },
                label = { Text(destination.label) },
            )
        }
    }
}

/**
 * One destination for every route in [Routes]. A route's screen is joined by replacing its
 * [notJoined] line with a `destination(...) { ... }` line that calls the screen.
 */
@Composable
private fun AppNavHost(navController: NavHostController, modifier: Modifier) {
    // Routes.YARN is the start destination, so the yarn list is the root that the bottom bar's
    // popUpTo returns to.
    NavHost(navController, startDestination = Routes.YARN, modifier = modifier) {
        // Yarn
        destination(Routes.YARN) { YarnListScreen(navController) }
        destination(Routes.SCAN) { YarnScanScreen(navController) }
        // A missing id is passed to the screen as "" rather than null.
        destination(Routes.YARN_DETAIL) { YarnDetailScreen(navController, it.arg("id").orEmpty()) }
        // Every edit argument is nullable; the scanner path in AppChrome fills only barcode.
        destination(Routes.YARN_EDIT) { YarnEditScreen(navController, it.arg("id"), it.arg("barcode"), it.arg("mode"), it.arg("fromYarn")) }
        destination(Routes.YARN_XIANYU) { YarnXianyuShareScreen(navController, it.arg("id").orEmpty()) }

        // Pattern
        destination(Routes.PATTERN) { PatternListScreen(navController) }
        // Pattern pages take an id that is passed as "" when it is missing.
        destination(Routes.PATTERN_EDIT) { PatternEditScreen(navController, it.arg("id").orEmpty()) }
        destination(Routes.PATTERN_IMPORT) { PatternImportScreen(navController) }
        destination(Routes.PATTERN_DETAIL) { PatternDetailScreen(navController, it.arg("id").orEmpty()) }
        destination(Routes.PATTERN_SUMMARY) { PatternSummaryScreen(navController, it.arg("id").orEmpty()) }
        destination(Routes.PATTERN_MATCH) { PatternMatchYarnScreen(navController, it.arg("id").orEmpty()) }
        destination(Routes.PATTERN_READER) {
            // page is parsed to an Int, with a non-numeric value becoming null, and crop is true
            // only for the exact string "1".
            PatternReaderScreen(navController, it.arg("id").orEmpty(), it.arg("projectId"), it.arg("page")?.toIntOrNull(), it.arg("crop") == "1")
        }

        // Project
        destination(Routes.PROJECT) { com.lorlenor.app.ui.project.ProjectListScreen(navController) }
        // patternId, yarnId and yarnIds are each optional and passed through as nullable strings.
        destination(Routes.PROJECT_CREATE) { com.lorlenor.app.ui.project.ProjectCreateWizardScreen(navController, it.arg("patternId"), it.arg("yarnId"), it.arg("yarnIds")) }
        destination(Routes.PROJECT_DETAIL) { com.lorlenor.app.ui.project.ProjectDetailScreen(navController, it.arg("id").orEmpty()) }
        destination(Routes.PROJECT_TIMELINE) { com.lorlenor.app.ui.project.ProjectTimelineScreen(navController, it.arg("id").orEmpty()) }
        destination(Routes.PROJECT_ADJUST) { com.lorlenor.app.ui.project.ProjectAdjustStitchesScreen(navController, it.arg("id").orEmpty()) }
        destination(Routes.PROJECT_XHS) { com.lorlenor.app.ui.project.ProjectXiaohongshuShareScreen(navController, it.arg("id").orEmpty()) }

        // Tools
        destination(Routes.TOOLS) { ToolsHubScreen(navController) }
        destination(Routes.TOOLS_ROW_COUNTER) { KnitRowCounterScreen(navController) }
        destination(Routes.TOOLS_NEEDLE) { NeedleSizeConverterScreen(navController) }
        destination(Routes.TOOLS_NEEDLE_INVENTORY) { NeedleInventoryScreen(navController) }
        destination(Routes.TOOLS_BODY) { BodyMeasurementsScreen(navController) }
        destination(Routes.TOOLS_EASE) { GarmentEaseScreen(navController) }
        destination(Routes.TOOLS_BARCODE) { BarcodeGenerateScreen(navController) }

        destination(Routes.STITCH_LIST) { StitchListScreen(navController) }
        destination(Routes.STITCH_DETAIL) { StitchDetailScreen(navController, it.arg("id").orEmpty()) }
        // name and editId become empty strings when absent.
        destination(Routes.STITCH_ADD) { StitchAddScreen(navController, it.arg("name").orEmpty(), it.arg("editId").orEmpty()) }
        destination(Routes.TOOLS_MOTIF_LIBRARY) { MotifLibraryScreen(navController) }
        destination(Routes.TOOLS_MOTIF_DETAIL) { MotifDetailScreen(navController, it.arg("id").orEmpty()) }
        destination(Routes.TOOLS_CHART) { ChartFromDescriptionScreen(navController) }
        destination(Routes.TOOLS_COLORWORK) { ColorworkFromImageScreen(navController) }
        destination(Routes.TOOLS_COLORWORK_EDITOR) { ColorworkEditorScreen(navController) }

        destination(Routes.BRAND_LIST) { BrandListScreen(navController) }
        destination(Routes.BRAND_DETAIL) { BrandDetailScreen(navController, it.arg("id").orEmpty()) }
        // vendorId and productId are each passed as "" when missing.
        destination(Routes.YARNLIB_PRODUCT) { YarnLibProductScreen(navController, it.arg("vendorId").orEmpty(), it.arg("productId").orEmpty()) }
        destination(Routes.TOOLS_KNIT_REPORT) { KnitReportScreen(navController) }
        destination(Routes.TOOLS_YARN_REPORT) { YarnInboundReportScreen(navController) }
        destination(Routes.TOOLS_NEW_ARRIVALS) { NewArrivalsScreen(navController) }

        // Me
        destination(Routes.ME) { MeScreen(navController) }
        destination(Routes.PRO_UPGRADE) { ProUpgradeScreen(navController) }
        destination(Routes.ME_BACKUP) { MeBackupScreen(navController) }
        destination(Routes.ME_ABOUT) { AboutScreen(navController) }
        // A missing doc argument is passed as an empty string.
        destination(Routes.ME_ABOUT_DOC) { AboutDocScreen(navController, it.arg("doc").orEmpty()) }
        destination(Routes.ME_FEEDBACK) { FeedbackScreen(navController) }
        destination(Routes.TOOLS_CLOUD) { CloudDriveScreen(navController) }
    }
}

/**
 * A destination for [route]: its query placeholders (after '?') are optional string arguments,
 * its path placeholders required ones. Read them with [arg].
 */
internal fun NavGraphBuilder.destination(route: String, content: @Composable (NavBackStackEntry) -> Unit) {
    // Only placeholders after '?' are declared. E.g. "yarn/edit?id={id}&barcode={barcode}"
    // declares id and barcode as nullable with a null default, while the {id} in "yarn/{id}" is
    // left to Navigation as a required string.
    val optional = Regex("\\{(\\w+)\\}").findAll(route.substringAfter('?', "")).map { it.groupValues[1] }
    composable(
        route,
        arguments = optional.map { name -> navArgument(name) { nullable = true; defaultValue = null } }.toList(),
    ) { content(it) }
}

/** A route argument; an empty value, as the route builders write a null, reads as null. */
internal fun NavBackStackEntry.arg(name: String): String? = arguments?.getString(name)?.takeIf { it.isNotEmpty() }

/** A route whose screen is not in the build yet: it shows nothing. */
private fun NavGraphBuilder.notJoined(route: String) = destination(route) {}
