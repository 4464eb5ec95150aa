/*
 * Callback that takes a yarn id and hands it to setUsageReportYarnId with the held state.
 */
package com.lorlenor.app.ui.yarn

import androidx.compose.runtime.MutableState

private class SetGroupUsageReportYarnId(
    private val usageReportYarnId: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(yarnId: String) = setUsageReportYarnId(usageReportYarnId, yarnId)
}
