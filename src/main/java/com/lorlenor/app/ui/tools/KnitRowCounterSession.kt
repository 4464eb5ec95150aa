/*
 * Holds one app-wide counting session as a StateFlow of the snapshot, which is null when no
 * session runs, plus a floatInApp flag. start installs a fresh snapshot and launches a collector
 * that plays the alert sound when shouldWarn turns from false to true. stop cancels that collector
 * and clears both flows. addRow and completeChange update the snapshot atomically and do nothing
 * without a session.
 */
package com.lorlenor.app.ui.tools

import com.lorlenor.app.platform.playRowCounterAlertSound
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** 全局计数会话 */
object KnitRowCounterSession {
    /**
     * SupervisorJob keeps the scope usable if one collector fails.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var warnJob: Job? = null
    private var lastWarned = false

    private val _snapshot = MutableStateFlow<KnitRowCounterSnapshot?>(null)
    val snapshot: StateFlow<KnitRowCounterSnapshot?> = _snapshot.asStateFlow()

    private val _floatInApp = MutableStateFlow(false)
    val floatInApp: StateFlow<Boolean> = _floatInApp.asStateFlow()

    fun start(rule: KnitIncDecRule) {
        _snapshot.value = KnitRowCounterSnapshot(rule = rule)
        lastWarned = false
        // Cancelling the previous collector stops a restart from playing sounds twice.
        warnJob?.cancel()
        warnJob = scope.launch {
            // StateFlow emits its current value first, so a rule with everyRows 1 warns
            // immediately: the next row, 1, is a change row.
            snapshot.collect { snap ->
                val shouldWarn = snap?.shouldWarn == true
                if (shouldWarn && !lastWarned) {
                    playRowCounterAlertSound()
                }
                // Resetting on leaving the warning state lets the next warning sound again.
                lastWarned = shouldWarn
            }
        }
    }

    fun setFloatInApp(enabled: Boolean) {
        _floatInApp.value = enabled
    }

    fun stop() {
        warnJob?.cancel()
        warnJob = null
        lastWarned = false
        _floatInApp.value = false
        // A null snapshot turns addRow and completeChange into no-ops.
        _snapshot.value = null
    }

    fun addRow() {
        _snapshot.update { it?.advanceRow() }
    }

    fun completeChange() {
        _snapshot.update { it?.completeChange() }
    }
}
