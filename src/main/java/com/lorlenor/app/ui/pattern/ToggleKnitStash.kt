/*
 * Adds the pattern to the knit stash, or removes it if its id is already in the set.
 */
package com.lorlenor.app.ui.pattern

import androidx.compose.runtime.State

internal class ToggleKnitStash(
    private val pattern: com.lorlenor.shared.domain.model.Pattern,
    private val viewModel: PatternListViewModel,
    private val stashPatternIds: State<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // The set is read when the callback runs, not when it is built, so the choice follows the
        // current stash.
        if (pattern.id in stashPatternIds.value) viewModel.removeFromKnitStash(pattern.id)
        else viewModel.addToKnitStash(pattern.id)
    }
}
