/*
 * Draws a knitting row counter whose state comes from a view model's state flow: a phase (Setup or
 * Counting), a display mode, the raw text of three inputs, a parse error, an overlay-permission
 * flag and a counting snapshot. The top-level composable collects that state and re-reads the
 * permission flag on each resume. It then chooses a branch: Counting in Zen mode draws a bare
 * full-screen pane, and every other case draws a Scaffold holding either the setup form or the
 * counting pane. The panes keep no state of their own, and each edit or tap goes back through a
 * view-model callback. What the back arrow does depends on both phase and mode.
 */
package com.lorlenor.app.ui.tools

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import org.koin.compose.viewmodel.koinViewModel

import com.lorlenor.app.platform.RowCounterZenEffect
import com.lorlenor.app.ui.components.CompactSubTopBar

@Composable
fun KnitRowCounterScreen(
    navController: NavHostController,
    viewModel: KnitRowCounterViewModel = koinViewModel(),
) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so the
    // screen stops reading state updates while it is in the background.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so if the owner changes, the observer is removed from the old
    // one and added to the new one. Refreshing on ON_RESUME means overlayNeedsPermission is read
    // again each time the screen returns to the foreground, for example after the user has left
    // the app and come back.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) viewModel.refreshOverlayPermission()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Without the removal, the observer would outlive the composition and keep calling the
        // view model on later resumes.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Choosing Zen while still in Setup has no effect here. The full-screen pane appears only once
    // counting has started.
    val zenImmersive = state.phase == KnitRowCounterPhase.Counting &&
        state.displayMode == KnitRowCounterDisplayMode.Zen
    // Called on every composition, before the branch, so it receives false as well as true.
    // Leaving Zen or ending the count therefore reaches it with false.
    RowCounterZenEffect(zenImmersive)

    if (zenImmersive) {
        ZenCounterPane(
            snapshot = state.snapshot,
            onAddRow = viewModel::addRow,
            onComplete = viewModel::completeChange,
            onExitZen = { viewModel.setDisplayMode(KnitRowCounterDisplayMode.Normal) },
            onEnd = viewModel::resetToSetup,
        )
        // The early return skips the Scaffold and its top bar, so in Zen the only exits are the
        // pane's own two buttons.
        return
    }

    Scaffold(
        topBar = {
            CompactSubTopBar("计数器", onBack = {
                if (state.phase == KnitRowCounterPhase.Counting && state.displayMode == KnitRowCounterDisplayMode.Float) {
                    // Float mode: leave the screen without ending the count.
                    navController.popBackStack()
                } else if (state.phase == KnitRowCounterPhase.Counting) {
                    // Zen never reaches this branch because it has no top bar, so this is counting
                    // in Normal mode. Here back ends the count and shows the setup form instead of
                    // leaving the screen.
                    viewModel.resetToSetup()
                } else {
                    // In Setup, back leaves the screen as usual.
                    navController.popBackStack()
                }
            })
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { innerPadding ->
        val content = Modifier
            .fillMaxSize()
            .padding(innerPadding)
            .padding(16.dp)
        when (state.phase) {
            KnitRowCounterPhase.Setup -> SetupPane(
                state = state,
                onEveryRows = viewModel::setEveryRowsText,
                onStitch = viewModel::setStitchText,
                onTimes = viewModel::setTimesText,
                onIncrease = viewModel::setIncrease,
                onMode = viewModel::setDisplayMode,
                onOpenPermission = viewModel::openOverlayPermission,
                onStart = { viewModel.startCounting(state.displayMode) },
                modifier = content,
            )

            KnitRowCounterPhase.Counting -> CountingPane(
                state = state,
                onAddRow = viewModel::addRow,
                onComplete = viewModel::completeChange,
                onMode = viewModel::setDisplayMode,
                onOpenPermission = viewModel::openOverlayPermission,
                onBrowsePatterns = {
                    navController.navigate("pattern") {
                        // Switches tabs as the bottom bar does: the tools stack is saved, so the
                        // tools tab leads back to this counter.
                        popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                        // launchSingleTop stops a second pattern destination being stacked when it
                        // is already on top, and restoreState brings back that tab's previously
                        // saved stack.
                        launchSingleTop = true
                        restoreState = true
                    }
                },
                onEnd = viewModel::resetToSetup,
                modifier = content,
            )
        }
    }
}

/**
 * Setup form: an increase/decrease toggle, three numeric text fields, the choice of display mode,
 * and a start button. The column scrolls, so the form stays reachable on short screens or with the
 * keyboard open.
 */
@Suppress("LongParameterList")
@Composable
private fun SetupPane(
    state: KnitRowCounterUiState,
    onEveryRows: (String) -> Unit,
    onStitch: (String) -> Unit,
    onTimes: (String) -> Unit,
    onIncrease: (Boolean) -> Unit,
    onMode: (KnitRowCounterDisplayMode) -> Unit,
    onOpenPermission: () -> Unit,
    onStart: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = "每多少行、加/减多少针、重复多少次",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Both chips are bound to the single Boolean state.increase, so exactly one of them is
        // ever shown as selected.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(
                selected = state.increase,
                onClick = { onIncrease(true) },
                label = { Text("加针") },
            )
            FilterChip(
                selected = !state.increase,
                onClick = { onIncrease(false) },
                label = { Text("减针") },
            )
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The fields hold raw text, and any parsing is left to the view model through the
            // callbacks. Because parseError is a single value, all three fields turn red together
            // whenever it is set.
            OutlinedTextField(
                value = state.everyRowsText,
                onValueChange = onEveryRows,
                label = { Text("每几行") },
                placeholder = { Text("例如 6") },
                singleLine = true,
                isError = state.parseError != null,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.weight(1f),
            )
            OutlinedTextField(
                value = state.stitchText,
                onValueChange = onStitch,
                label = { Text("针数") },
                placeholder = { Text("例如 2") },
                singleLine = true,
                isError = state.parseError != null,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.weight(1f),
            )
            OutlinedTextField(
                value = state.timesText,
                onValueChange = onTimes,
                label = { Text("重复次数") },
                placeholder = { Text("例如 5") },
                singleLine = true,
                isError = state.parseError != null,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.weight(1f),
            )
        }
        // The message is shown only while parseError is non-null, and it clears as soon as the
        // view model clears it.
        state.parseError?.let {
            Text(
                text = it,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        Text(
            text = "显示模式",
            style = MaterialTheme.typography.titleSmall,
        )
        ModeOption(
            title = "普通",
            subtitle = "应用内计数",
            selected = state.displayMode == KnitRowCounterDisplayMode.Normal,
            onClick = { onMode(KnitRowCounterDisplayMode.Normal) },
        )
        ModeOption(
            title = "Zen 模式",
            subtitle = "全屏专注，隐藏系统栏",
            selected = state.displayMode == KnitRowCounterDisplayMode.Zen,
            onClick = { onMode(KnitRowCounterDisplayMode.Zen) },
        )
        ModeOption(
            title = "悬浮模式",
            subtitle = "悬浮在所有应用之上（含本应用）",
            selected = state.displayMode == KnitRowCounterDisplayMode.Float,
            onClick = { onMode(KnitRowCounterDisplayMode.Float) },
        )
        Text(
            text = "悬浮模式需开启系统悬浮窗权限，小窗会始终浮在最上层。",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The permission button appears only when Float is chosen and permission is missing. The
        // start button below stays enabled either way.
        if (state.displayMode == KnitRowCounterDisplayMode.Float && state.overlayNeedsPermission) {
            TextButton(onClick = onOpenPermission) {
                Text("开启悬浮窗权限")
            }
        }
        Spacer(Modifier.height(8.dp))
        Button(onClick = onStart, modifier = Modifier.fillMaxWidth()) {
            Text("开始计数")
        }
    }
}

/**
 * Radio-style row. The whole row is selectable with the RadioButton role for accessibility, and
 * the inner RadioButton is given the same onClick, so tapping either one fires the callback.
 */
@Composable
private fun ModeOption(
    selected: Boolean,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectable(selected = selected, onClick = onClick, role = Role.RadioButton)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = onClick)
        Column(modifier = Modifier.padding(start = 8.dp)) {
            Text(title, style = MaterialTheme.typography.bodyLarge)
            Text(
                subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Suppress("LongParameterList")
@Composable
private fun CountingPane(
    state: KnitRowCounterUiState,
    onAddRow: () -> Unit,
    onComplete: () -> Unit,
    onMode: (KnitRowCounterDisplayMode) -> Unit,
    onOpenPermission: () -> Unit,
    onBrowsePatterns: () -> Unit,
    onEnd: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // If the snapshot is null, the pane draws nothing at all, even though the phase is Counting.
    val snapshot = state.snapshot ?: return
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
    ) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(
                selected = state.displayMode == KnitRowCounterDisplayMode.Normal,
                onClick = { onMode(KnitRowCounterDisplayMode.Normal) },
                label = { Text("普通") },
            )
            FilterChip(
                selected = state.displayMode == KnitRowCounterDisplayMode.Zen,
                onClick = { onMode(KnitRowCounterDisplayMode.Zen) },
                label = { Text("Zen") },
            )
            FilterChip(
                selected = state.displayMode == KnitRowCounterDisplayMode.Float,
                onClick = { onMode(KnitRowCounterDisplayMode.Float) },
                label = { Text("悬浮") },
            )
        }
        // In Float mode this pane shows no counter HUD, only status text and buttons.
        // return@Column leaves the column's content lambda, so the Spacer, the HUD and the second
        // end button below are skipped.
        if (state.displayMode == KnitRowCounterDisplayMode.Float) {
            Text(
                text = if (state.overlayNeedsPermission) {
                    "需要开启悬浮窗权限后，计数窗才会浮在所有应用之上。"
                } else {
                    "悬浮窗已浮在最上层。可去看图解或切换其它应用；返回这里可改模式或结束。"
                },
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(vertical = 12.dp),
            )
            if (state.overlayNeedsPermission) {
                TextButton(onClick = onOpenPermission) {
                    Text("开启悬浮窗权限")
                }
            } else {
                // The button to browse patterns is offered only once permission is granted. Before
                // that, the permission button takes its place.
                Button(onClick = onBrowsePatterns, modifier = Modifier.fillMaxWidth()) {
                    Text("去看图解")
                }
                Spacer(Modifier.height(8.dp))
            }
            // Ending from Float calls the same resetToSetup as the other modes.
            OutlinedButton(onClick = onEnd, modifier = Modifier.fillMaxWidth()) {
                Text("结束计数")
            }
            return@Column
        }

        // Normal mode from here on: the mode chips, then the HUD, then the end button.
        Spacer(Modifier.height(12.dp))
        // weight(1f) gives the Box all the height left between the chips and the end button, which
        // pushes that button to the bottom. When snapshot.shouldWarn is true, the Box also gets
        // the warning tint.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .then(if (snapshot.shouldWarn) Modifier.background(RowCounterWarnTint) else Modifier),
            contentAlignment = Alignment.Center,
        ) {
            KnitRowCounterHud(
                snapshot,
                false,
                onAddRow = onAddRow,
                onComplete = onComplete,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        OutlinedButton(onClick = onEnd, modifier = Modifier.fillMaxWidth()) {
            Text("结束计数")
        }
    }
}

/**
 * Full-screen Zen layout: exit and end buttons across the top, the HUD below them, and the warning
 * tint over the whole surface when the snapshot asks for it. It is drawn without a Scaffold, so
 * there are no insets or top bar.
 */
@Composable
private fun ZenCounterPane(
    snapshot: KnitRowCounterSnapshot?,
    onAddRow: () -> Unit,
    onComplete: () -> Unit,
    onExitZen: () -> Unit,
    onEnd: () -> Unit,
) {
    // A null snapshot draws nothing here either, so the screen stays empty until a snapshot
    // arrives.
    val snap = snapshot ?: return
        // Background modifiers paint in order, so the warning tint is drawn over the opaque
        // surface colour and not straight onto the window.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.surface)
                .then(
                    if (snap.shouldWarn) {
                        Modifier.background(RowCounterWarnTint)
                    } else {
                        Modifier
                    },
                ),
            contentAlignment = Alignment.TopStart,
        ) {
        // With SpaceBetween, the button row sits at the top, the HUD in the middle and the 24 dp
        // Spacer at the bottom. The Spacer keeps the HUD away from the bottom edge.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            verticalArrangement = Arrangement.SpaceBetween,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // This only switches the mode to Normal, and the phase stays Counting. The next
                // composition therefore sets zenImmersive to false and shows the Scaffold with the
                // counting pane, with the count intact.
                TextButton(onClick = onExitZen) {
                    Text("退出 Zen")
                }
                // End calls resetToSetup, which takes the phase out of Counting and so also leaves
                // Zen.
                TextButton(onClick = onEnd) { Text("结束") }
            }
            KnitRowCounterHud(
                snap,
                false,
                onAddRow = onAddRow,
                onComplete = onComplete,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(24.dp))
        }
    }
}
