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
        // A missing page entry or an empty page list both fall back to the global rulers.
        val rulers = currentPageState?.rulers ?: emptyList()
        val effectiveRulers = rulers.ifEmpty { state.rulers }
        // Without a horizontal ruler, the stored rulerNorm is kept; for example, only a vertical
        // ruler at 0.4 saves 0.4 as rulerVNorm and keeps rulerNorm.
        val effectiveHorizontalNorm = effectiveRulers.firstOrNull { it.isHorizontal }?.positionNorm ?: state.rulerNorm
        val effectiveVerticalNorm = effectiveRulers.firstOrNull { it.isVertical }?.positionNorm ?: state.rulerVNorm
        repository.readerQueries.upsert(
            projectId = state.projectId,
            currentPage = state.currentPage.toLong(),
            zoom = state.zoom.toDouble(),
            rulerEnabled = if (currentPageState?.rulerEnabled ?: state.rulerEnabled) 1L else 0L,
            rulerHorizontal = if (state.rulerHorizontal) 1L else 0L,
            rulerNorm = effectiveHorizontalNorm.toDouble(),
            rulerVNorm = effectiveVerticalNorm.toDouble(),
            pdfRulersJson = encodeRulersStore(state.rulerPages),
            lastOpenedAt = state.lastOpenedAt,
        )
    }
}
