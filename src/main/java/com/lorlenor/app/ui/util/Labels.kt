/*
 * Maps each YarnWeight to Chinese display text, in a full form and a short form.
 */
package com.lorlenor.app.ui.util

import com.lorlenor.shared.domain.model.YarnWeight
import com.lorlenor.shared.domain.model.YarnWeightSpecs

/**
 * Prefers the spec table's label; without a spec, SuperBulky and Other get fixed text and other
 * weights show their enum name.
 */
fun YarnWeight.labelZh(): String = YarnWeightSpecs.specOf(this)?.labelZh ?: when (this) {
    YarnWeight.SuperBulky -> "超粗"
    YarnWeight.Other -> "其他"
    else -> name
}

/** 短标签。 */
fun YarnWeight.labelShortZh(): String = when (this) {
    YarnWeight.Lace -> "蕾丝"
    YarnWeight.Fingering -> "袜线"
    YarnWeight.Sport -> "运动"
    YarnWeight.DK -> "DK"
    YarnWeight.Worsted -> "粗中绒"
    YarnWeight.Aran -> "阿兰"
    YarnWeight.Bulky -> "粗棒针"
    YarnWeight.SuperBulky -> "超粗"
    YarnWeight.Other -> "其他"
}
