package com.lorlenor.app.ui.project

import com.lorlenor.shared.domain.model.ProjectTimelineEntry

/**
 * A cheap change marker that distinct entries can share; null progress counts as 0.
 */
internal fun ProjectTimelineEntry.updatedStamp(): Long = entryAt xor (progressPercent ?: 0).toLong() xor note.hashCode().toLong()
