/*
 * One ease option with its bust range; both bounds are null when no bust is known.
 */
package com.lorlenor.app.ui.tools

import com.lorlenor.shared.domain.model.GarmentEaseId

data class EaseRow(val easeId: GarmentEaseId, val minBust: Double?, val maxBust: Double?)
