/*
 * Marks a pattern for thumbnail editing by writing its id into shared state, replacing any id
 * stored there before.
 */
package com.lorlenor.app.ui.pattern

import androidx.compose.runtime.MutableState

internal class OpenThumbnailEdit(
    private val pattern: com.lorlenor.shared.domain.model.Pattern,
    private val thumbnailEditId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() { thumbnailEditId.value = pattern.id }
}
