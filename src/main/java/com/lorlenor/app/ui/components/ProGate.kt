package com.lorlenor.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.lorlenor.shared.domain.repository.EntitlementRepository
import org.koin.compose.currentKoinScope

/**
 * Returns a live Compose [State] holding whether the user currently has an
 * active Pro entitlement. Resolves [EntitlementRepository] from the current
 * Koin scope and collects [EntitlementRepository.isPro] with the lifecycle,
 * starting from `false`.
 */
@Composable
fun rememberIsPro(): State<Boolean> {
    val scope = currentKoinScope()
    // Keyed on the scope so the repository is looked up once per Koin scope rather than on every
    // recomposition, and looked up again if the scope changes.
    val entitlementRepo = remember(scope) { scope.get<EntitlementRepository>() }
    // Until the first emission arrives, a Pro user reads as non-Pro, so badges may flash and
    // navigation routes to the paywall. Collection pauses while the lifecycle is below STARTED.
    return entitlementRepo.isPro().collectAsStateWithLifecycle(initialValue = false)
}

/**
 * Pro-gating navigation: if the user is Pro, navigate to [target]; otherwise
 * route through the `me/pro` paywall.
 */
fun NavController.navigateProOr(isPro: Boolean, target: String) {
    // The isPro value is whatever the caller read at call time. The "me/pro" route must be
    // registered in the graph, or navigate throws.
    navigate(if (isPro) target else "me/pro")
}

/**
 * Inline Pro indicator. Use alongside gated affordances; pair with
 * [ProGatedButton] for action buttons.
 */
@Composable
fun ProBadge(modifier: Modifier = Modifier) {
    Text(
        text = "Pro",
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.tertiary,
        modifier = modifier.padding(start = 4.dp),
    )
}

/**
 * Button variant of the Pro indicator — renders [text] alongside a trailing
 * [ProBadge] when [showProBadge] is true. [outlined] switches between the
 * Material3 primary and outlined button variants.
 */
@Composable
fun ProGatedButton(
    text: String,
    showProBadge: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    outlined: Boolean = false,
) {
    // Shared so both button variants render identical content.
    val label: @Composable () -> Unit = {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
            Text(text)
            // The badge is display only. The button fires onClick whether or not it is shown, so
            // gating stays with the caller.
            if (showProBadge) ProBadge()
        }
    }

    if (outlined) {
        OutlinedButton(onClick = onClick, modifier = modifier) { label() }
    } else {
        Button(onClick = onClick, modifier = modifier) { label() }
    }
}
