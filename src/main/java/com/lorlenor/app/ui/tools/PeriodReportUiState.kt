/*
 * Holds the period report screen's state as one immutable value. By default it is an empty report
 * for Past3Months with nothing busy, opened or shown.
 */
package com.lorlenor.app.ui.tools

import com.lorlenor.shared.domain.model.ReportPage
import com.lorlenor.shared.domain.model.ReportPeriod
import com.lorlenor.shared.domain.model.SavedPeriodReport

/**
 * All fields are vals, so a change needs a new instance, such as one made by copy(). A null
 * openedHistoryId or message means none is set.
 */
data class PeriodReportUiState(
    val years: List<Int> = emptyList(),
    val selected: ReportPeriod = ReportPeriod.Past3Months,
    val pages: List<ReportPage> = emptyList(),
    val shareText: String = "",
    val history: List<SavedPeriodReport> = emptyList(),
    val openedHistoryId: String? = null,
    val busy: Boolean = false,
    val message: String? = null,
    val showShareEditor: Boolean = false,
)
