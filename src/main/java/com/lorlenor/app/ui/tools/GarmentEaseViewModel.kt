/*
 * Loads the saved body measurement once when created and turns its bust into a finished-bust range
 * for each garment ease option. The init coroutine reads the repository, publishes the measurement
 * to body, then publishes one row per GarmentEaseId to rows in enum order. Until it finishes, body
 * is null and rows is empty.
 */
package com.lorlenor.app.ui.tools

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorlenor.shared.domain.model.BodyMeasurement
import com.lorlenor.shared.domain.model.GarmentEaseId
import com.lorlenor.shared.domain.repository.BodyMeasurementRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class GarmentEaseViewModel(
    private val bodyRepo: BodyMeasurementRepository,
) : ViewModel() {
    private val _body = MutableStateFlow<BodyMeasurement?>(null)
    val body: StateFlow<BodyMeasurement?> = _body.asStateFlow()
    private val _rows = MutableStateFlow<List<EaseRow>>(emptyList())
    val rows: StateFlow<List<EaseRow>> = _rows.asStateFlow()

    init {
        viewModelScope.launch {
            val body = bodyRepo.get()
            _body.value = body
            val bust = body?.bust
            _rows.value =
                GarmentEaseId.entries.map { easeId ->
                    EaseRow(
                        easeId = easeId,
                        minBust = bust?.let { it + easeId.bustEaseMinCm },
                        maxBust = bust?.let { it + easeId.bustEaseMaxCm },
                    )
                }
        }
    }
}
