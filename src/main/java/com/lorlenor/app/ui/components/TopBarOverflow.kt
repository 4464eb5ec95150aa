/*
 * Lets screens add parts of the shared app top bar while they are composed: a title and back
 * override, extra header content, action icons before and after the overflow menu, and overflow
 * menu entries. It also draws the action buttons and the overflow dropdown. Each Register function
 * reads a state holder from a composition local and remembers an owner token. It pushes its values
 * on every committed composition and calls clear with that token when it leaves composition. The
 * renderers read the same holders, and an ancestor must provide all five of them.
 */
package com.lorlenor.app.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/**
 * Shared size for vector glyphs, PicassoIcon actions and the overflow icon, so all top bar symbols
 * line up.
 */
val TopBarIconSize = 24.dp

/** Padding for dense overflow menu rows. */
private val CompactMenuPadding = PaddingValues(horizontal = 12.dp, vertical = 2.dp)

/**
 * Upper bound on each overflow row's height, used with CompactMenuPadding to keep the menu dense.
 */
private val CompactMenuItemHeight = 36.dp

/**
 * There is no default, so reading any of these locals without an ancestor CompositionLocalProvider
 * throws through error().
 */
val LocalTopBarOverflow = staticCompositionLocalOf<TopBarOverflowState> {
    error("LocalTopBarOverflow not provided")
}

val LocalTopBarHeaderExtra = staticCompositionLocalOf<TopBarHeaderExtraState> {
    error("LocalTopBarHeaderExtra not provided")
}

val LocalTopBarOverride = staticCompositionLocalOf<TopBarOverrideState> {
    error("LocalTopBarOverride not provided")
}

val LocalTopBarActions = staticCompositionLocalOf<TopBarActionsState> {
    error("LocalTopBarActions not provided")
}

val LocalTopBarActionsBeforeOverflow = staticCompositionLocalOf<TopBarActionsBeforeOverflowState> {
    error("LocalTopBarActionsBeforeOverflow not provided")
}

/** Overrides the app top bar title and back behavior while this screen is composed. */
@Composable
fun RegisterTopBarOverride(
    title: String,
    onBack: () -> Unit,
) {
    val override = LocalTopBarOverride.current
    // The remembered token keeps its identity across recompositions and differs for each call site
    // instance, so two screens registering at once stay distinct.
    val ownerId = remember { Any() }
    // SideEffect runs only after a composition commits, so a composition that is discarded never
    // pushes a title or onBack. Each later commit sends the newest values.
    SideEffect {
        override.set(ownerId, title, onBack)
    }
    // ownerId never changes, so this effect is set up once, and onDispose runs only when this call
    // leaves composition.
    DisposableEffect(ownerId) {
        onDispose { override.clear(ownerId) }
    }
}

/**
 * Fills picassoIcon and leaves icon at its default, so TopBarActionButtons draws it with
 * PicassoIcon.
 */
fun picassoTopBarAction(
    kind: PicassoIconKind,
    contentDescription: String,
    onClick: () -> Unit,
): TopBarAction = TopBarAction(
    contentDescription = contentDescription,
    onClick = onClick,
    picassoIcon = kind,
)

fun topBarAction(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
): TopBarAction = TopBarAction(
    contentDescription = contentDescription,
    onClick = onClick,
    icon = icon,
)

/** Shared styling for top bar symbols so sizes match across the app. */
@Composable
fun TopBarGlyph(
    imageVector: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
) {
    Icon(
        imageVector = imageVector,
        contentDescription = contentDescription,
        modifier = modifier.size(TopBarIconSize),
    )
}

/**
 * Same owner-token pattern as the override. The entries list is sent again after every committed
 * composition.
 */
@Composable
fun RegisterTopBarOverflowMenu(entries: List<TopBarMenuEntry>) {
    val overflow = LocalTopBarOverflow.current
    val ownerId = remember { Any() }
    SideEffect {
        overflow.setEntries(ownerId, entries)
    }
    DisposableEffect(ownerId) {
        onDispose {
            overflow.clear(ownerId)
        }
    }
}

@Composable
fun RegisterTopBarHeader(content: @Composable () -> Unit) {
    val header = LocalTopBarHeaderExtra.current
    val ownerId = remember { Any() }
    SideEffect {
        header.set(ownerId, content)
    }
    DisposableEffect(ownerId) {
        onDispose { header.clear(ownerId) }
    }
}

@Composable
fun RegisterTopBarActions(actions: List<TopBarAction>) {
    val topBarActions = LocalTopBarActions.current
    val ownerId = remember { Any() }
    SideEffect {
        topBarActions.setActions(ownerId, actions)
    }
    DisposableEffect(ownerId) {
        onDispose {
            topBarActions.clear(ownerId)
        }
    }
}

@Composable
fun RegisterTopBarActionsBeforeOverflow(actions: List<TopBarAction>) {
    val topBarActions = LocalTopBarActionsBeforeOverflow.current
    val ownerId = remember { Any() }
    SideEffect {
        topBarActions.setActions(ownerId, actions)
    }
    DisposableEffect(ownerId) {
        onDispose {
            topBarActions.clear(ownerId)
        }
    }
}

@Composable
fun TopBarActionButtons(
    state: TopBarActionsState = LocalTopBarActions.current,
) {
    // Each action becomes one IconButton. When both icon and picassoIcon are set, the vector icon
    // wins. When neither is set, the button has no content but still handles clicks.
    state.actions.forEach { action ->
        IconButton(onClick = action.onClick) {
            when {
                action.icon != null -> TopBarGlyph(
                    imageVector = action.icon,
                    contentDescription = action.contentDescription,
                )
                // The positional Modifier and false are passed unchanged, and only the size and
                // description are named.
                action.picassoIcon != null -> PicassoIcon(
                    action.picassoIcon,
                    Modifier,
                    false,
                    size = TopBarIconSize,
                    contentDescription = action.contentDescription,
                )
            }
        }
    }
}

@Composable
fun TopBarActionButtonsBeforeOverflow(
    state: TopBarActionsBeforeOverflowState = LocalTopBarActionsBeforeOverflow.current,
) {
    // Same drawing rules as TopBarActionButtons, but it reads the holder for actions placed before
    // the overflow button.
    state.actions.forEach { action ->
        IconButton(onClick = action.onClick) {
            when {
                action.icon != null -> TopBarGlyph(
                    imageVector = action.icon,
                    contentDescription = action.contentDescription,
                )
                action.picassoIcon != null -> PicassoIcon(
                    action.picassoIcon,
                    Modifier,
                    false,
                    size = TopBarIconSize,
                    contentDescription = action.contentDescription,
                )
            }
        }
    }
}

@Composable
fun TopBarOverflowMenuButton(
    state: TopBarOverflowState = LocalTopBarOverflow.current,
) {
    val entries = state.entries
    // Returning before remember means that if the entries become empty, the expanded state is
    // forgotten. When entries return, the menu starts closed again.
    if (entries.isEmpty()) return

    var expanded by remember { mutableStateOf(false) }

    // The Box gives the DropdownMenu an anchor at the button's position.
    Box(contentAlignment = Alignment.TopStart) {
        IconButton(onClick = { expanded = true }) {
            Icon(
                imageVector = Icons.Filled.MoreVert,
                contentDescription = "Menu",
                modifier = Modifier.size(TopBarIconSize),
            )
        }
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
        ) {
            entries.forEach { entry ->
                if (entry.dividerBefore) {
                    // An entry with dividerBefore gets a divider above it, even when it is the
                    // first row.
                    HorizontalDivider()
                }
                // The click handler closes the menu before it calls the entry's onClick, so the
                // menu is already closed when that handler runs.
                DropdownMenuItem(
                    text = {
                        Text(
                            entry.label,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    },
                    onClick = {
                        expanded = false
                        entry.onClick()
                    },
                    modifier = Modifier.heightIn(max = CompactMenuItemHeight),
                    contentPadding = CompactMenuPadding,
                )
            }
        }
    }
}
