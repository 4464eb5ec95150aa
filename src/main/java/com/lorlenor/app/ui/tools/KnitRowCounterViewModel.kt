/*
 * Holds the setup form and display mode for a knitting row counter and merges them with the shared
 * session snapshot into one UI state flow. The text setters keep only digits, and startCounting
 * parses them into a rule, starts the session and then applies the chosen display mode. While
 * counting, display mode changes go through applyDisplayMode, which shows or hides an overlay and
 * tracks whether overlay permission is missing; before counting they only record the choice. On
 * creation the form is refilled from any live session snapshot, so counting carries over when this
 * view model is recreated.
 */
package com.lorlenor.app.ui.tools

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorlenor.app.platform.RowCounterOverlayResult
import com.lorlenor.app.platform.canDrawRowCounterOverlay
import com.lorlenor.app.platform.hideRowCounterOverlay
import com.lorlenor.app.platform.isRowCounterOverlayShowing
import com.lorlenor.app.platform.openRowCounterOverlayPermissionSettings
import com.lorlenor.app.platform.showRowCounterOverlay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

class KnitRowCounterViewModel : ViewModel() {
    /**
     * Form fields hold raw digit text; they are parsed only in startCounting, so they may be empty
     * or partial.
     */
    private val _everyRowsText = MutableStateFlow("")
    private val _stitchText = MutableStateFlow("")
    private val _timesText = MutableStateFlow("")
    private val _increase = MutableStateFlow(true)
    private val _phase = MutableStateFlow(KnitRowCounterPhase.Setup)
    private val _displayMode = MutableStateFlow(KnitRowCounterDisplayMode.Normal)
    /**
     * Set from a failed parse result's message and cleared by any field edit.
     */
    private val _parseError = MutableStateFlow<String?>(null)
    /**
     * True when Float mode is wanted but the overlay cannot be drawn; the UI reads it through
     * state.
     */
    private val _overlayNeedsPermission = MutableStateFlow(false)

    /**
     * Fields and metadata are grouped into two holders so the outer combine joins just three
     * flows. Upstream stays active for 5 seconds after the last subscriber leaves, and a default
     * KnitRowCounterUiState() is exposed until the first combined value arrives.
     */
    val state: StateFlow<KnitRowCounterUiState> =
        combine(
            combine(_everyRowsText, _stitchText, _timesText, _increase) { every, stitch, times, inc ->
                CounterFields(every, stitch, times, inc)
            },
            combine(_phase, _parseError, _displayMode, _overlayNeedsPermission) { phase, err, mode, need ->
                CounterMeta(phase, err, mode, need)
            },
            KnitRowCounterSession.snapshot,
        ) { fields, meta, snap ->
            KnitRowCounterUiState(
                phase = meta.phase,
                everyRowsText = fields.everyRowsText,
                stitchText = fields.stitchText,
                timesText = fields.timesText,
                increase = fields.increase,
                parseError = meta.parseError,
                displayMode = meta.displayMode,
                overlayNeedsPermission = meta.overlayNeedsPermission,
                snapshot = snap,
            )
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), KnitRowCounterUiState())

    init {
        restoreFromSession()
    }

    private fun restoreFromSession() {
        // A null snapshot means no session is running, so the form keeps its empty defaults and
        // the Setup phase.
        val snap = KnitRowCounterSession.snapshot.value ?: return
        _everyRowsText.value = snap.rule.everyRows.toString()
        _stitchText.value = snap.rule.stitchCount.toString()
        _timesText.value = snap.rule.times.toString()
        _increase.value = snap.rule.isIncrease
        _phase.value = KnitRowCounterPhase.Counting
        // The mode is read back from whether the overlay is on screen rather than restored, so a
        // previous Zen mode comes back as Normal.
        _displayMode.value =
            if (isRowCounterOverlayShowing()) {
                KnitRowCounterDisplayMode.Float
            } else {
                KnitRowCounterDisplayMode.Normal
            }
    }

    fun setEveryRowsText(value: String) {
        // Non-digits are dropped before truncating to four characters, e.g. "1a2b34567" filters to
        // "1234567" and then becomes "1234".
        _everyRowsText.value = value.filter { it.isDigit() }.take(4)
        clearError()
    }

    fun setStitchText(value: String) {
        _stitchText.value = value.filter { it.isDigit() }.take(4)
        clearError()
    }

    fun setTimesText(value: String) {
        _timesText.value = value.filter { it.isDigit() }.take(4)
        clearError()
    }

    fun setIncrease(value: Boolean) {
        _increase.value = value
        clearError()
    }

    /**
     * Any edit to the form dismisses the previous parse error.
     */
    private fun clearError() {
        if (_parseError.value != null) {
            _parseError.value = null
        }
    }

    fun startCounting(preferredMode: KnitRowCounterDisplayMode = KnitRowCounterDisplayMode.Normal) {
        // On Err only the message is shown, and the phase stays Setup.
        when (val parsed = buildKnitIncDecRule(
                _everyRowsText.value,
                _stitchText.value,
                _timesText.value,
                _increase.value,
            )
        ) {
            is KnitIncDecParseResult.Err -> _parseError.value = parsed.message
            is KnitIncDecParseResult.Ok -> {
                // Without overlay permission the session is not started: the mode is marked Float,
                // the permission flag is raised and settings are opened, so counting does not
                // begin until startCounting runs again.
                if (preferredMode == KnitRowCounterDisplayMode.Float &&
                    !canDrawRowCounterOverlay()
                ) {
                    _overlayNeedsPermission.value = true
                    _displayMode.value = KnitRowCounterDisplayMode.Float
                    openRowCounterOverlayPermissionSettings()
                    return
                }
                _parseError.value = null
                // Float-in-app is cleared before the session starts, and each branch of
                // applyDisplayMode clears it again.
                KnitRowCounterSession.setFloatInApp(false)
                KnitRowCounterSession.start(parsed.rule)
                _phase.value = KnitRowCounterPhase.Counting
                applyDisplayMode(preferredMode)
            }
        }
    }

    fun setDisplayMode(mode: KnitRowCounterDisplayMode) {
        // Outside counting no overlay is shown; the choice is only recorded, along with whether
        // Float would need permission.
        if (_phase.value != KnitRowCounterPhase.Counting) {
            _displayMode.value = mode
            _overlayNeedsPermission.value =
                mode == KnitRowCounterDisplayMode.Float && !canDrawRowCounterOverlay()
            return
        }
        applyDisplayMode(mode)
    }

    private fun applyDisplayMode(mode: KnitRowCounterDisplayMode) {
        when (mode) {
            KnitRowCounterDisplayMode.Normal -> {
                KnitRowCounterSession.setFloatInApp(false)
                if (isRowCounterOverlayShowing()) {
                    hideRowCounterOverlay()
                }
                _overlayNeedsPermission.value = false
                _displayMode.value = KnitRowCounterDisplayMode.Normal
            }
            KnitRowCounterDisplayMode.Zen -> {
                KnitRowCounterSession.setFloatInApp(false)
                if (isRowCounterOverlayShowing()) {
                    hideRowCounterOverlay()
                }
                _overlayNeedsPermission.value = false
                _displayMode.value = KnitRowCounterDisplayMode.Zen
            }
            KnitRowCounterDisplayMode.Float -> {
                KnitRowCounterSession.setFloatInApp(false)
                // Shown keeps Float. NeedPermission keeps Float and sends the user to settings.
                // Unavailable falls back to Normal but still raises the permission flag.
                when (showRowCounterOverlay()) {
                    RowCounterOverlayResult.Shown -> {
                        _overlayNeedsPermission.value = false
                        _displayMode.value = KnitRowCounterDisplayMode.Float
                    }
                    RowCounterOverlayResult.NeedPermission -> {
                        _overlayNeedsPermission.value = true
                        _displayMode.value = KnitRowCounterDisplayMode.Float
                        openRowCounterOverlayPermissionSettings()
                    }
                    RowCounterOverlayResult.Unavailable -> {
                        _overlayNeedsPermission.value = true
                        _displayMode.value = KnitRowCounterDisplayMode.Normal
                    }
                }
            }
        }
    }

    fun openOverlayPermission() {
        openRowCounterOverlayPermissionSettings()
    }

    /**
     * Re-checks permission only in Float mode and updates the flag. If drawing is now allowed
     * during counting and the overlay is not visible, it tries to show the overlay.
     */
    fun refreshOverlayPermission() {
        if (_displayMode.value != KnitRowCounterDisplayMode.Float) {
            return
        }
        val can = canDrawRowCounterOverlay()
        _overlayNeedsPermission.value = !can
        if (!can) {
            return
        }
        if (_phase.value == KnitRowCounterPhase.Counting &&
            !isRowCounterOverlayShowing()
        ) {
            // Results other than Shown are ignored, leaving the flag as set above.
            when (showRowCounterOverlay()) {
                RowCounterOverlayResult.Shown -> {
                    _overlayNeedsPermission.value = false
                }
                else -> Unit
            }
        }
    }

    fun addRow() {
        KnitRowCounterSession.addRow()
    }

    fun completeChange() {
        KnitRowCounterSession.completeChange()
    }

    /**
     * Hides the overlay without checking whether it is showing, stops the session and returns to
     * Normal-mode Setup; the typed fields are kept for editing.
     */
    fun resetToSetup() {
        hideRowCounterOverlay()
        KnitRowCounterSession.stop()
        _phase.value = KnitRowCounterPhase.Setup
        _displayMode.value = KnitRowCounterDisplayMode.Normal
        _overlayNeedsPermission.value = false
    }

}
