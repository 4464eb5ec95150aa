/*
 * Wraps setUsageReportYarnId as a one-argument callback bound to the given usage-report state.
 */
package com.lorlenor.app.ui.yarn

import androidx.compose.runtime.MutableState

private class SetUsageReportYarnId(
    private val usageReportYarnId: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(yarnId: String) = setUsageReportYarnId(usageReportYarnId, yarnId)
}
