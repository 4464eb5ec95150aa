package com.lorlenor.app.ui.tools

import com.lorlenor.app.platform.ChartExportResult
import com.lorlenor.shared.domain.model.ColorworkChart
import com.lorlenor.shared.domain.model.Motif
import com.lorlenor.shared.domain.model.MotifColorworkData

/** 落库花样，类型为配色花样。 */
fun ColorworkEditorViewModel.addMotifFromColorwork(
    title: String,
    exported: ChartExportResult,
    payload: MotifColorworkData,
    chart: ColorworkChart,
): Motif =
    motifStore.addFromColorwork(
        title = title,
        appFilePath = exported.appFilePath,
        payload = payload,
        notes = chart.notes,
    )
