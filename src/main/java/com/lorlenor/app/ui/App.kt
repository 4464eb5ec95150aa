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
import com.lorlenor.app.ui.tools.CloudDriveScreen
import com.lorlenor.shared.domain.repository.RemoteConfigRepository
import com.lorlenor.shared.domain.repository.YarnLibSyncRepository
import com.lorlenor.shared.domain.repository.YarnRepository
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * The app's root: the brand splash until its minimum time is up (the first frame releases the
 * system splash through [onFirstFrame]), the remote-config block screen while the config blocks
 * the app, else the top bar, the bottom bar and the navigation host.
 */
@Composable
fun App(onFirstFrame: () -> Unit) {
    LorlenorTheme {
        val splashMinDone = remember { mutableStateOf(false) }
        LaunchedEffect(Unit) { awaitSplashMinDone(splashMinDone) }
        val remoteConfigRepo = koinInject<RemoteConfigRepository>()
        val yarnLibSync = koinInject<YarnLibSyncRepository>()
        // Offline or with a failing server the app starts with the config it has.
        LaunchedEffect(Unit) { runCatching { refreshRemoteConfig(remoteConfigRepo, yarnLibSync) } }
        val blockReason by remoteConfigRepo.blockReason.collectAsState()
        val reason = blockReason
        when {
            !splashMinDone.value -> BrandSplashScreen(onReady = onFirstFrame)
            reason != null -> RemoteConfigBlockScreen(reason)
            else -> AppChrome()
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AppChrome() {
    val navController = rememberNavController()
    val overflow = remember { TopBarOverflowState() }
    val headerExtra = remember { TopBarHeaderExtraState() }
    val override = remember { TopBarOverrideState() }
    val actions = remember { TopBarActionsState() }
    val actionsBeforeOverflow = remember { TopBarActionsBeforeOverflowState() }
    val backStackEntry by navController.currentBackStackEntryAsState()
    val route = backStackEntry?.destination?.route
    val overrideTitle = override.title
    // Tab roots and pages that set an override use this bar; other pages bring their own.
    val showTopBar = isTopLevelRoute(route) || overrideTitle != null
    val showBottomBar = keepsBottomBar(route)
    val showChrome = showTopBar || showBottomBar

    val yarnRepo = koinInject<YarnRepository>()
    val scope = rememberCoroutineScope()
    // A keyboard-wedge scanner's code opens its yarn, or the new-yarn form with the code.
    val scanKeys = remember {
        ScanKeyHandler(
            BarcodeScanBuffer { code ->
                scope.launch {
                    val yarn = YarnBarcodeCodes.lookupKeys(code).firstNotNullOfOrNull { yarnRepo.findByBarcode(it) }
                    navController.navigate(if (yarn != null) Routes.yarnDetail(yarn.id) else Routes.yarnEdit(barcode = code))
                }
            },
        )
    }
    val focusRequester = remember { FocusRequester() }
    LaunchedEffect(showChrome) { requestChromeFocus(showChrome, focusRequester) }

    CompositionLocalProvider(
        LocalTopBarOverflow provides overflow,
        LocalTopBarHeaderExtra provides headerExtra,
        LocalTopBarOverride provides override,
        LocalTopBarActions provides actions,
        LocalTopBarActionsBeforeOverflow provides actionsBeforeOverflow,
    ) {
        Box(Modifier.fillMaxSize().focusRequester(focusRequester).focusable().onKeyEvent(scanKeys)) {
            Scaffold(
                topBar = {
                    if (showTopBar) {
                        Column {
                            TopAppBar(
                                title = { Text(overrideTitle ?: topLevelOf(route)?.label.orEmpty()) },
                                navigationIcon = {
                                    override.onBack?.let { onBack -> IconButton(onClick = onBack) { backIcon() } }
                                },
                                actions = {
                                    if (route == Routes.YARN) {
                                        IconButton(onClick = { navController.navigate(Routes.SCAN) }) { scanGlyph() }
                                    }
                                    TopBarActionButtons()
                                    TopBarActionButtonsBeforeOverflow()
                                    TopBarOverflowMenuButton()
                                },
                            )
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
        }
    }
}

@Composable
private fun BottomBar(navController: NavHostController, route: String?) {
    val current = topLevelOf(route)
    NavigationBar {
        TopLevelDestination.entries.forEach { destination ->
            NavigationBarItem(
                selected = destination == current,
                onClick = {
                    navController.navigate(destination.route) {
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
    NavHost(navController, startDestination = Routes.YARN, modifier = modifier) {
        // Yarn
        notJoined(Routes.YARN)
        notJoined(Routes.SCAN)
        notJoined(Routes.YARN_DETAIL)
        notJoined(Routes.YARN_EDIT)
        notJoined(Routes.YARN_XIANYU)

        // Pattern
        notJoined(Routes.PATTERN)
        notJoined(Routes.PATTERN_EDIT)
        notJoined(Routes.PATTERN_IMPORT)
        notJoined(Routes.PATTERN_DETAIL)
        notJoined(Routes.PATTERN_SUMMARY)
        notJoined(Routes.PATTERN_MATCH)
        notJoined(Routes.PATTERN_READER)

        // Project
        destination(Routes.PROJECT) { com.lorlenor.app.ui.project.ProjectListScreen(navController) }
        destination(Routes.PROJECT_CREATE) { com.lorlenor.app.ui.project.ProjectCreateWizardScreen(navController, it.arg("patternId"), it.arg("yarnId"), it.arg("yarnIds")) }
        destination(Routes.PROJECT_DETAIL) { com.lorlenor.app.ui.project.ProjectDetailScreen(navController, it.arg("id").orEmpty()) }
        destination(Routes.PROJECT_TIMELINE) { com.lorlenor.app.ui.project.ProjectTimelineScreen(navController, it.arg("id").orEmpty()) }
        destination(Routes.PROJECT_ADJUST) { com.lorlenor.app.ui.project.ProjectAdjustStitchesScreen(navController, it.arg("id").orEmpty()) }
        destination(Routes.PROJECT_XHS) { com.lorlenor.app.ui.project.ProjectXiaohongshuShareScreen(navController, it.arg("id").orEmpty()) }

        // Tools
        notJoined(Routes.TOOLS)
        notJoined(Routes.TOOLS_ROW_COUNTER)
        notJoined(Routes.TOOLS_NEEDLE)
        notJoined(Routes.TOOLS_NEEDLE_INVENTORY)
        notJoined(Routes.TOOLS_BODY)
        notJoined(Routes.TOOLS_EASE)
        notJoined(Routes.TOOLS_BARCODE)

        notJoined(Routes.STITCH_LIST)
        notJoined(Routes.STITCH_DETAIL)
        notJoined(Routes.STITCH_ADD)
        notJoined(Routes.TOOLS_MOTIF_LIBRARY)
        notJoined(Routes.TOOLS_MOTIF_DETAIL)
        notJoined(Routes.TOOLS_CHART)
        notJoined(Routes.TOOLS_COLORWORK)
        notJoined(Routes.TOOLS_COLORWORK_EDITOR)

        notJoined(Routes.BRAND_LIST)
        notJoined(Routes.BRAND_DETAIL)
        notJoined(Routes.YARNLIB_PRODUCT)
        notJoined(Routes.TOOLS_KNIT_REPORT)
        notJoined(Routes.TOOLS_YARN_REPORT)
        notJoined(Routes.TOOLS_NEW_ARRIVALS)

        // Me
        destination(Routes.ME) { MeScreen(navController) }
        destination(Routes.PRO_UPGRADE) { ProUpgradeScreen(navController) }
        destination(Routes.ME_BACKUP) { MeBackupScreen(navController) }
        destination(Routes.ME_ABOUT) { AboutScreen(navController) }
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
