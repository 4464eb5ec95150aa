/*
 * Holds an immutable snapshot of a cloud drive screen: sign-in status, current folder and its path
 * stack, listed entries, busy flags, errors, and pending auth or navigation requests.
 */
package com.lorlenor.app.ui.tools

import com.lorlenor.app.cloud.BaiduPanEntry

/**
 * Defaults describe a signed-out, unconfigured state at root "/", with pathStack already holding
 * that root and pdfOnly true.
 */
data class CloudDriveUiState(
    val configured: Boolean = false,
    val loggedIn: Boolean = false,
    val baiduName: String = "",
    val currentDir: String = "/",
    val entries: List<BaiduPanEntry> = emptyList(),
    val pathStack: List<String> = listOf("/"),
    val loading: Boolean = false,
    val importing: Boolean = false,
    val importingName: String? = null,
    val errorMessage: String? = null,
    val showAuth: Boolean = false,
    val authUrl: String? = null,
    val pdfOnly: Boolean = true,
    val navigateToImport: Boolean = false
)
