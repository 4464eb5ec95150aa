/*
 * Loads one yarn by id when created and keeps an editable share text built from that yarn and a
 * condition string, each exposed as a read-only StateFlow. setCondition and regenerate rebuild the
 * text through ShareTemplates.xianyuYarn, replacing any manual edits made with setShareText. share
 * hands the current text to the share sheet. Until the load finishes, or if the repository returns
 * null, yarn stays null, rebuilding does nothing and the text stays empty.
 */
package com.lorlenor.app.ui.yarn

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorlenor.shared.domain.model.Yarn
import com.lorlenor.shared.domain.repository.YarnRepository
import com.lorlenor.shared.domain.service.ShareTemplates
import com.lorlenor.shared.platform.ShareSheet
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class YarnXianyuShareViewModel(
    private val yarnRepo: YarnRepository,
    private val shareSheet: ShareSheet,
    private val yarnId: String,
) : ViewModel() {
    private val _yarn = MutableStateFlow<Yarn?>(null)
    val yarn: StateFlow<Yarn?> = _yarn.asStateFlow()

    /**
     * Default condition used for the first generated text.
     */
    private val _condition = MutableStateFlow("自用闲置，成色好")
    val condition: StateFlow<String> = _condition.asStateFlow()

    private val _shareText = MutableStateFlow("")
    val shareText: StateFlow<String> = _shareText.asStateFlow()

    init {
        viewModelScope.launch {
            val y = yarnRepo.getById(yarnId)
            _yarn.value = y
            if (y != null) {
                _shareText.value = ShareTemplates.xianyuYarn(y, _condition.value)
            }
        }
    }

    fun setCondition(value: String) {
        _condition.value = value
        // The condition is stored even before the yarn loads, so the init coroutine will use it
        // when it builds the first text.
        val y = _yarn.value ?: return
        _shareText.value = ShareTemplates.xianyuYarn(y, value)
    }

    fun setShareText(value: String) {
        _shareText.value = value
    }

    /** 按当前 condition 重新生成模板文本并覆写 shareText */
    fun regenerate() {
        val y = _yarn.value ?: return
        _shareText.value = ShareTemplates.xianyuYarn(y, _condition.value)
    }

    fun share() {
        val t = _shareText.value
        // Blank text, for example before the yarn has loaded, is not shared.
        if (t.isBlank()) return
        shareSheet.shareText(t, "闲鱼分享")
    }
}
