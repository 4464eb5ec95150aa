/*
 * Turns each Unit emitted into a flow collection into navigation to the cloud tools route.
 */
package com.lorlenor.app.ui.me

import androidx.navigation.NavHostController
import kotlinx.coroutines.flow.FlowCollector

// 备份与还原页收到事件后跳转到云端工具页
internal class BackupRestoreCollector(private val navController: NavHostController) : FlowCollector<Unit> {
    /**
     * Every emission calls navigate again with default options.
     */
    override suspend fun emit(value: Unit) {
        navController.navigate("tools/cloud")
    }
}
