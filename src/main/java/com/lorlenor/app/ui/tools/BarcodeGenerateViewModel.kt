/*
 * Lets the user choose a quantity and a starting sequence, previews the next labels, and exports
 * barcode images for sequence numbers that are not taken. The last sequence saved in
 * BarcodeSeqStore sets the initial start text and drives both the preview and allocation. generate
 * skips any sequence the yarn repository reports as occupied. It saves the new last sequence only
 * after every export has returned.
 */
package com.lorlenor.app.ui.tools

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorlenor.app.platform.BarcodeExportItem
import com.lorlenor.app.platform.BarcodeImageSaver
import com.lorlenor.app.platform.BarcodeSeqStore
import com.lorlenor.app.platform.YarnBarcodeCodes
import com.lorlenor.shared.domain.repository.YarnRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class BarcodeGenerateViewModel(
    private val yarnRepo: YarnRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(BarcodeGenerateUiState())
    val state: StateFlow<BarcodeGenerateUiState> = _state.asStateFlow()

    init {
        val last = BarcodeSeqStore.lastSequence()
        // The start is the number after the stored one and never below 1, so a stored 0 gives "1".
        val first = (last + 1).coerceAtLeast(1)
        _state.value = _state.value.copy(startFromText = first.toString())
        refreshPreview()
    }

    fun setQuantityText(text: String) {
        // Keeps at most three digits, so the quantity is 0..999 until generate rejects anything
        // outside 1..200.
        val digits = text.filter { it.isDigit() }.take(3)
        _state.value = _state.value.copy(quantityText = digits, message = null)
        refreshPreview()
    }

    fun setStartFromText(text: String) {
        val digits = text.filter { it.isDigit() }.take(5)
        // Unlike quantity, this does not refresh the preview, and the stored sequence changes only
        // when resetStartSequence runs.
        _state.value = _state.value.copy(startFromText = digits, message = null)
    }

    /**
     * 仅重置下次生成的起始序号基准，**不删除**已入库色纱或历史条码。
     */
    fun resetStartSequence() {
        val start = _state.value.startFromText.toIntOrNull()
        if (start == null || start < 1) {
            _state.value = _state.value.copy(message = "请输入有效的起始序号（≥1）")
            return
        }
        // Gives 99999, the largest value the five-digit cap in setStartFromText allows.
        val maxStart = "9".repeat(5).toInt()
        if (start > maxStart) {
            _state.value = _state.value.copy(message = "起始序号不能超过 $maxStart")
            return
        }
        // Stores start minus one so the next allocation begins at start; for example, 100 stores
        // 99.
        BarcodeSeqStore.setLastSequence(start - 1)
        _state.value = _state.value.copy(
            message = "已重置：下次将从 ${YarnBarcodeCodes.formatLabel(start)} 开始",
            lastResults = emptyList(),
        )
        refreshPreview()
    }

    fun refreshPreview() {
        val last = BarcodeSeqStore.lastSequence()
        val qty = _state.value.quantityText.toIntOrNull() ?: 0
        val safeQty = qty.coerceIn(0, 200)
        // Shows at most five labels starting at last+1 and does not check occupancy, so last 10
        // with quantity 3 gives labels for 11, 12 and 13.
        val preview = if (safeQty <= 0) emptyList() else (1..safeQty.coerceAtMost(5)).map { idx ->
            YarnBarcodeCodes.formatLabel(last + idx)
        }
        // A blank start field is refilled with the next sequence, but a typed value is kept.
        _state.value = _state.value.copy(
            startFromText = if (_state.value.startFromText.isBlank()) {
                (last + 1).coerceAtLeast(1).toString()
            } else {
                _state.value.startFromText
            },
            lastSequence = last,
            nextPreview = preview,
        )
    }

    fun generate() {
        // Calls made while a run is in progress are ignored.
        if (_state.value.busy) return
        val qty = _state.value.quantityText.toIntOrNull() ?: 0
        if (qty !in 1..200) {
            _state.value = _state.value.copy(message = "请输入 1～200 的数量")
            return
        }
        viewModelScope.launch {
            _state.value = _state.value.copy(busy = true, message = null, lastResults = emptyList())
            try {
                var lastSeq = BarcodeSeqStore.lastSequence()
                val (codes, newLast) = allocateCodes(lastSeq, qty)
                lastSeq = newLast
                val results = mutableListOf<BarcodeExportItem>()
                for (code in codes) {
                    results.add(BarcodeImageSaver.exportCode128(code, "barcode_$code.png"))
                }
                // The sequence is saved only after every export returns, so an exception leaves it
                // unchanged.
                BarcodeSeqStore.setLastSequence(lastSeq)
                val inGallery = results.count { it.savedToGallery }
                val msg = "已生成 ${results.size} 个条码，其中 $inGallery 个已写入相册 Pictures/Lorlenor/Barcodes"
                _state.value = _state.value.copy(
                    busy = false,
                    lastSequence = lastSeq,
                    lastResults = results,
                    message = msg,
                    nextPreview = (1..5.coerceAtMost(qty)).map { idx ->
                        YarnBarcodeCodes.formatLabel(lastSeq + idx)
                    },
                )
            } catch (e: Exception) {
                _state.value = _state.value.copy(
                    busy = false,
                    message = e.message ?: "生成失败",
                )
            }
        }
    }

    /** 从 startAfter 之后顺序分配未占用的条码。 */
    private suspend fun allocateCodes(startAfter: Int, count: Int): Allocated {
        if (count <= 0) return Allocated(emptyList(), startAfter)
        val codes = mutableListOf<String>()
        var seq = startAfter
        var guard = 0
        // guard limits the scan to count+5000 candidates, so a long run of occupied sequences can
        // yield fewer codes than requested.
        while (codes.size < count && guard < count + 5000) {
            guard++
            seq += 1
            // Stops once past the maximum, in which case the returned lastSeq is MAX_SEQ+1.
            if (seq > YarnBarcodeCodes.MAX_SEQ) break
            val code = YarnBarcodeCodes.formatCode(seq)
            val occupied = YarnBarcodeCodes.isSeqOccupied(yarnRepo, seq)
            if (!occupied) codes.add(code)
        }
        // lastSeq is the last sequence examined, whether free or occupied; after 10 with count 2
        // and 11 occupied, the codes are for 12 and 13 and lastSeq is 13.
        return Allocated(codes, seq)
    }

    private data class Allocated(
        val codes: List<String>,
        val lastSeq: Int,
    )
}
