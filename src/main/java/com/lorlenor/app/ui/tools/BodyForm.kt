/*
 * Holds the raw text of a body-measurement editing form and converts it to and from the domain
 * BodyMeasurement. fromDomain turns stored doubles into input strings, and toMeasurement parses
 * them back, with blank or non-numeric text becoming null. fieldDefs pairs each of the sixteen
 * measurement properties with a key, a label, a getter and a copy-based setter, so a UI can
 * iterate over the fields generically instead of naming each one. fromTemplate builds a
 * measurement from BodyMeasurementTemplates and then passes it through fromDomain, so template
 * values get the same formatting and name handling as saved records.
 */
package com.lorlenor.app.ui.tools

import com.lorlenor.shared.domain.model.BodyMeasurement
import com.lorlenor.shared.domain.service.BodyMeasurementTemplates
import com.lorlenor.shared.platform.currentTimeMillis

/**
 * 测量表单状态。
 *
 * 字符串保留为原始输入文本（即便为空/非数字），由 [toMeasurement] 负责安全转 Double?。
 */
data class BodyForm(
    val id: String = "",
    val name: String = "",
    val templateId: String = "woman_m",
    val headCircumference: String = "",
    val neckCircumference: String = "",
    val bust: String = "",
    val hip: String = "",
    val waist: String = "",
    val backWaistHipHeight: String = "",
    val shoulder: String = "",
    val backLength: String = "",
    val armLength: String = "",
    val armholeCircumference: String = "",
    val upperArmCircumference: String = "",
    val elbowCircumference: String = "",
    val wristCircumference: String = "",
    val underBust: String = "",
    val bustSeparation: String = "",
    val waistToKnee: String = "",
) {
    /** 转 domain 模型，空字符串或非数字 → null。 */
    fun toMeasurement(updatedAt: Long): BodyMeasurement = BodyMeasurement(
        id = id,
        name = name.trim(), // 去除首尾空格
        templateId = templateId,
        headCircumference = headCircumference.toDoubleOrNull(),
        neckCircumference = neckCircumference.toDoubleOrNull(),
        bust = bust.toDoubleOrNull(),
        hip = hip.toDoubleOrNull(),
        waist = waist.toDoubleOrNull(),
        backWaistHipHeight = backWaistHipHeight.toDoubleOrNull(),
        shoulder = shoulder.toDoubleOrNull(),
        backLength = backLength.toDoubleOrNull(),
        armLength = armLength.toDoubleOrNull(),
        armholeCircumference = armholeCircumference.toDoubleOrNull(),
        upperArmCircumference = upperArmCircumference.toDoubleOrNull(),
        elbowCircumference = elbowCircumference.toDoubleOrNull(),
        wristCircumference = wristCircumference.toDoubleOrNull(),
        underBust = underBust.toDoubleOrNull(),
        bustSeparation = bustSeparation.toDoubleOrNull(),
        waistToKnee = waistToKnee.toDoubleOrNull(),
        updatedAt = updatedAt,
    )

    /**
     * Each setter in fieldDefs returns a new BodyForm through copy, so a form instance is never
     * changed in place. Each key string equals the property it reads and writes. id, name and
     * templateId are not in the list and must be edited separately.
     */
    companion object {
        /** 各测量字段的键、标签与读写函数。 */
        val fieldDefs: List<BodyMeasureFieldDef> = listOf(
            field("headCircumference", "头围(0)", { it.headCircumference }) { f, v -> f.copy(headCircumference = v) },
            field("neckCircumference", "颈围(1)", { it.neckCircumference }) { f, v -> f.copy(neckCircumference = v) },
            field("bust", "胸围(2)", { it.bust }) { f, v -> f.copy(bust = v) },
            field("hip", "臀围(3)", { it.hip }) { f, v -> f.copy(hip = v) },
            field("waist", "腰围(4)", { it.waist }) { f, v -> f.copy(waist = v) },
            field("backWaistHipHeight", "后腰臀高", { it.backWaistHipHeight }) { f, v -> f.copy(backWaistHipHeight = v) },
            field("shoulder", "后肩阔(6)", { it.shoulder }) { f, v -> f.copy(shoulder = v) },
            field("backLength", "背长(7)", { it.backLength }) { f, v -> f.copy(backLength = v) },
            field("armLength", "袖长(8)", { it.armLength }) { f, v -> f.copy(armLength = v) },
            field("armholeCircumference", "袖笼周(9)", { it.armholeCircumference }) { f, v -> f.copy(armholeCircumference = v) },
            field("upperArmCircumference", "手臂围", { it.upperArmCircumference }) { f, v -> f.copy(upperArmCircumference = v) },
            field("elbowCircumference", "肘部围", { it.elbowCircumference }) { f, v -> f.copy(elbowCircumference = v) },
            field("wristCircumference", "手腕周长", { it.wristCircumference }) { f, v -> f.copy(wristCircumference = v) },
            field("underBust", "乳下围(F)", { it.underBust }) { f, v -> f.copy(underBust = v) },
            field("bustSeparation", "乳间距(G)", { it.bustSeparation }) { f, v -> f.copy(bustSeparation = v) },
            field("waistToKnee", "腰膝长", { it.waistToKnee }) { f, v -> f.copy(waistToKnee = v) },
        )

        // Only wraps the BodyMeasureFieldDef constructor so each entry fits on one line. The
        // setter is passed as the trailing lambda after the getter.
        private fun field(
            key: String,
            label: String,
            get: (BodyForm) -> String,
            set: (BodyForm, String) -> BodyForm,
        ) = BodyMeasureFieldDef(key, label, get, set)

        /**
         * 从已有 [BodyMeasurement] 预填表单。
         *
         * 名字为「未命名」时预填为空字符串。
         */
        fun fromDomain(m: BodyMeasurement): BodyForm = BodyForm(
            id = m.id,
            name = if (m.name == "未命名") "" else m.name,
            templateId = m.templateId,
            headCircumference = formatField(m.headCircumference),
            neckCircumference = formatField(m.neckCircumference),
            bust = formatField(m.bust),
            hip = formatField(m.hip),
            waist = formatField(m.waist),
            backWaistHipHeight = formatField(m.backWaistHipHeight),
            shoulder = formatField(m.shoulder),
            backLength = formatField(m.backLength),
            armLength = formatField(m.armLength),
            armholeCircumference = formatField(m.armholeCircumference),
            upperArmCircumference = formatField(m.upperArmCircumference),
            elbowCircumference = formatField(m.elbowCircumference),
            wristCircumference = formatField(m.wristCircumference),
            underBust = formatField(m.underBust),
            bustSeparation = formatField(m.bustSeparation),
            waistToKnee = formatField(m.waistToKnee),
        )

        // The timestamp from currentTimeMillis is dropped by fromDomain, because BodyForm has no
        // updatedAt field; the caller supplies a fresh time to toMeasurement when saving. Routing
        // through fromDomain also truncates template numbers to one decimal and blanks a name
        // equal to "未命名".
        fun fromTemplate(templateId: String, profileId: String, name: String): BodyForm =
            fromDomain(
                BodyMeasurementTemplates.toMeasurement(
                    profileId,
                    name,
                    templateId,
                    currentTimeMillis(),
                )
            )

        /** 把 Double? 转回输入框字符串，截断到 1 位小数，整数值去掉 .0 后缀，null 变空串。 */
        private fun formatField(value: Double?): String = when {
            // A missing value becomes an empty box, and toMeasurement turns that empty string back
            // into null, so an unset field stays unset across an edit round trip.
            value == null -> ""
            else -> {
                // Truncation is toward zero, not rounding: 72.38 becomes 723.8, then 723, then
                // 72.3; -1.25 becomes -12.5, then -12, then -1.2. A saved 72.38 therefore comes
                // back as 72.3 after one edit cycle.
                val rounded = (value * 10).toInt() / 10.0  // 截断保留 1 位小数
                // Whole values drop the trailing .0 so the box shows what a user would type: 72.0
                // becomes "72", while 72.3 stays "72.3".
                if (rounded == rounded.toLong().toDouble()) rounded.toLong().toString() else rounded.toString()
            }
        }
    }
}
