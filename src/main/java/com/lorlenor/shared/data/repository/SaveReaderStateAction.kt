/*
 * Saves a project's reader state as one row through readerQueries.upsert. When the current page
 * has its own rulers, the stored ruler values come from that page; otherwise they come from the
 * global ruler settings. All pages' rulers are stored together in rulers_json.
 */
package com.lorlenor.shared.data.repository

import com.lorlenor.shared.data.mapper.encodeRulersStore
import com.lorlenor.shared.domain.model.ProjectReaderState

internal class SaveReaderStateAction(
    private val state: ProjectReaderState,
    private val repository: ProjectRepositoryImpl,
) {
    suspend operator fun invoke() {
        // The current page's rulers win; the global rulers are the fallback.
        val currentPageState = state.rulerPages.firstOrNull { it.pageIndex == state.currentPage }
        // If the current page has no entry, or its ruler list is empty, the next line falls back
        // to state.rulers.
        val rulers = currentPageState?.rulers ?: emptyList()
        val effectiveRulers = rulers.ifEmpty { state.rulers }
        // The first horizontal ruler supplies the norm, and if there is none, rulerNorm is used.
        // For example, the rulers [vertical 0.3, horizontal 0.6] store ruler_norm 0.6 and
        // ruler_v_norm 0.3.
        val effectiveHorizontalNorm = effectiveRulers.firstOrNull { it.isHorizontal }?.positionNorm ?: state.rulerNorm
        val effectiveVerticalNorm = effectiveRulers.firstOrNull { it.isVertical }?.positionNorm ?: state.rulerVNorm
        // Booleans are stored as 1L or 0L. ruler_enabled uses the current page's flag when that
        // page has an entry, and the global flag otherwise, but ruler_horizontal always uses the
        // global flag.
        repository.readerQueries.upsert(
            project_id = state.projectId,
            current_page = state.currentPage.toLong(),
            zoom = state.zoom.toDouble(),
            ruler_enabled = if (currentPageState?.rulerEnabled ?: state.rulerEnabled) 1L else 0L,
            ruler_horizontal = if (state.rulerHorizontal) 1L else 0L,
            ruler_norm = effectiveHorizontalNorm.toDouble(),
            ruler_v_norm = effectiveVerticalNorm.toDouble(),
            rulers_json = encodeRulersStore(state.rulerPages),
            last_opened_at = state.lastOpenedAt,
        )
    }
}
