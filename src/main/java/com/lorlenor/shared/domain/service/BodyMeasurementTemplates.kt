/*
 * Supplies a fixed set of body-size templates and turns them into BodyMeasurement records. The tpl
 * function builds each template once into all, and byId indexes that list. The find,
 * defaultTemplate, toMeasurement and applyTemplate functions all resolve ids through byId.
 * toMeasurement creates a new profile and falls back to the woman_m values for an unknown id.
 * applyTemplate overwrites the measurement fields of an existing record, and returns it unchanged
 * for an unknown id.
 */
package com.lorlenor.shared.domain.service

import com.lorlenor.shared.domain.model.BodyMeasurement

/**
 * 内置体型模板（15 个）。
 */
object BodyMeasurementTemplates {

    /**
     * tpl fills these sixteen values by position. Reordering the properties would shift the
     * numbers into the wrong fields without any compile error.
     */
    data class MeasureValues(
        val headCircumference: Double,
        val neckCircumference: Double,
        val bust: Double,
        val hip: Double,
        val waist: Double,
        val backWaistHipHeight: Double,
        val shoulder: Double,
        val backLength: Double,
        val armLength: Double,
        val armholeCircumference: Double,
        val upperArmCircumference: Double,
        val elbowCircumference: Double,
        val wristCircumference: Double,
        val underBust: Double,
        val bustSeparation: Double,
        val waistToKnee: Double,
    )

    /**
     * The id is both the key in byId and the input to figureKindFor's prefix check. A new id
     * should start with child_ or man_ unless it is meant to show the Woman figure.
     */
    data class Template(
        val id: String,
        /** 展示用中文标签。 */
        val label: String,
        /** 分组："儿童" / "女士" / "男士"。 */
        val group: String,
        val values: MeasureValues,
    )

    /** 体型图标种类。 */
    enum class BodyFigureKind { Child, Woman, Man }

    /**
     * Takes whole numbers and converts each one to Double. For example, woman_m's bust argument 80
     * becomes 80.0.
     */
    private fun tpl(
        id: String, label: String, group: String,
        head: Int, neck: Int, bust: Int, hip: Int, waist: Int, backWaistHip: Int,
        shoulder: Int, backLength: Int, arm: Int, armhole: Int, upperArm: Int,
        elbow: Int, wrist: Int, underBust: Int, bustSep: Int, waistToKnee: Int,
    ): Template = Template(
        id = id,
        label = label,
        group = group,
        values = MeasureValues(
            head.toDouble(), neck.toDouble(), bust.toDouble(), hip.toDouble(),
            waist.toDouble(), backWaistHip.toDouble(), shoulder.toDouble(),
            backLength.toDouble(), arm.toDouble(), armhole.toDouble(),
            upperArm.toDouble(), elbow.toDouble(), wrist.toDouble(),
            underBust.toDouble(), bustSep.toDouble(), waistToKnee.toDouble(),
        ),
    )

    /**
     * Each row's sixteen numbers follow tpl's parameter order, from head to waistToKnee. In
     * woman_m, for example, 80 is bust and 54 is waistToKnee. The list order also sets the order
     * that grouped returns: 儿童, then 女士, then 男士.
     */
    val all: List<Template> = listOf(
        tpl("child_1_2", "1 ~ 2岁", "儿童", 48, 24, 50, 52, 48, 10, 22, 20, 24, 22, 16, 14, 11, 12, 10, 20),
        tpl("child_3_4", "3 ~ 4岁", "儿童", 50, 26, 54, 56, 52, 11, 24, 22, 27, 24, 17, 15, 12, 13, 11, 24),
        tpl("child_5_6", "5 ~ 6岁", "儿童", 51, 27, 58, 60, 54, 12, 26, 24, 30, 26, 18, 16, 13, 14, 12, 28),
        tpl("child_7_8", "7 ~ 8岁", "儿童", 52, 28, 62, 64, 56, 13, 28, 26, 33, 28, 19, 17, 13, 15, 12, 32),
        tpl("child_9_10", "9 ~ 10岁", "儿童", 53, 30, 66, 70, 58, 14, 30, 28, 36, 30, 20, 18, 14, 16, 13, 36),
        tpl("child_11_12_f", "11 ~ 12岁(女)", "儿童", 54, 31, 72, 76, 60, 15, 31, 30, 40, 31, 22, 19, 14, 17, 14, 40),
        tpl("child_11_12_m", "11 ~ 12岁(男)", "儿童", 54, 31, 74, 76, 62, 15, 32, 30, 41, 32, 22, 19, 14, 17, 14, 40),
        tpl("child_13_14_f", "13 ~ 14岁(女)", "儿童", 54, 32, 76, 82, 62, 16, 32, 32, 44, 32, 23, 20, 14, 17, 15, 44),
        tpl("child_13_14_m", "13 ~ 14岁(男)", "儿童", 55, 33, 80, 84, 64, 16, 34, 33, 46, 33, 24, 21, 15, 18, 15, 46),
        tpl("woman_s", "女士用(S)", "女士", 54, 34, 76, 84, 54, 16, 31, 34, 46, 30, 24, 20, 14, 22, 16, 52),
        tpl("woman_m", "女士用(M)", "女士", 55, 35, 80, 88, 58, 17, 33, 36, 48, 32, 26, 21, 15, 23, 17, 54),
        tpl("woman_l", "女士用(L)", "女士", 56, 36, 88, 94, 64, 18, 35, 38, 50, 34, 28, 22, 16, 24, 18, 56),
        tpl("man_s", "男士用(S)", "男士", 56, 37, 88, 92, 72, 18, 42, 40, 54, 36, 28, 23, 16, 26, 18, 58),
        tpl("man_m", "男士用(M)", "男士", 57, 38, 96, 100, 80, 19, 44, 42, 56, 38, 30, 24, 17, 27, 19, 60),
        tpl("man_l", "男士用(L)", "男士", 58, 39, 104, 108, 88, 20, 46, 44, 58, 40, 32, 25, 18, 28, 20, 62),
    )

    /**
     * This must stay below all, because object properties initialize top to bottom and all would
     * still be null earlier. If two templates shared an id, associateBy would keep the later one.
     */
    private val byId: Map<String, Template> = all.associateBy { it.id }

    /**
     * The lookup is exact and case-sensitive, and it returns null for any id not in all.
     */
    fun find(id: String): Template? = byId[id]

    /** 默认模板。 */
    fun defaultTemplate(): Template = find("woman_m")!!

    /** 按"儿童 / 女士 / 男士"分组归类（保持原序）。 */
    fun grouped(): List<Pair<String, List<Template>>> =
        all.groupBy { it.group }.toList()

    /** 根据模板推断体型图标种类。 */
    fun figureKindFor(templateId: String): BodyFigureKind = when {
        // startsWith matches only at the start of the id, so "woman_s" does not match "man_".
        // Every id without a child_ or man_ prefix, including unknown ones, becomes Woman.
        templateId.startsWith("child_") -> BodyFigureKind.Child
        templateId.startsWith("man_") -> BodyFigureKind.Man
        else -> BodyFigureKind.Woman
    }

    /** 按模板生成测量档案，找不到模板时用默认模板的数值。 */
    fun toMeasurement(profileId: String, name: String, templateId: String, updatedAt: Long): BodyMeasurement {
        // Only the values fall back to the default template. The stored templateId stays as
        // passed, so "missing" yields woman_m's bust of 80.0 with templateId "missing".
        val v = find(templateId)?.values ?: defaultTemplate().values
        return BodyMeasurement(
            id = profileId,
            name = name,
            templateId = templateId,
            headCircumference = v.headCircumference,
            neckCircumference = v.neckCircumference,
            bust = v.bust,
            hip = v.hip,
            waist = v.waist,
            backWaistHipHeight = v.backWaistHipHeight,
            shoulder = v.shoulder,
            backLength = v.backLength,
            armLength = v.armLength,
            armholeCircumference = v.armholeCircumference,
            upperArmCircumference = v.upperArmCircumference,
            elbowCircumference = v.elbowCircumference,
            wristCircumference = v.wristCircumference,
            underBust = v.underBust,
            bustSeparation = v.bustSeparation,
            waistToKnee = v.waistToKnee,
            updatedAt = updatedAt,
        )
    }

    /** 将模板数值应用到已有测量（保留 profileId/name/updatedAt），找不到模板时原样返回。 */
    fun applyTemplate(measurement: BodyMeasurement, templateId: String): BodyMeasurement {
        // The early return leaves templateId and all values of the input untouched.
        val v = find(templateId)?.values ?: return measurement
        // copy keeps id, name, updatedAt and any other field not listed here.
        return measurement.copy(
            templateId = templateId,
            headCircumference = v.headCircumference,
            neckCircumference = v.neckCircumference,
            bust = v.bust,
            hip = v.hip,
            waist = v.waist,
            backWaistHipHeight = v.backWaistHipHeight,
            shoulder = v.shoulder,
            backLength = v.backLength,
            armLength = v.armLength,
            armholeCircumference = v.armholeCircumference,
            upperArmCircumference = v.upperArmCircumference,
            elbowCircumference = v.elbowCircumference,
            wristCircumference = v.wristCircumference,
            underBust = v.underBust,
            bustSeparation = v.bustSeparation,
            waistToKnee = v.waistToKnee,
        )
    }
}
