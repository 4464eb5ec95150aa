/*
 * Works out the grams of one yarn used in a project. A recorded positive amount wins; otherwise
 * the amount is estimated from the pattern's yarn requirements. The yarn's index in the project's
 * yarn list picks the matching requirement line, and a yarn outside the project yields null.
 */
package com.lorlenor.shared.domain.service

import com.lorlenor.shared.domain.model.Project

object ProjectYarnUsage {

    fun gramsForYarn(project: Project, yarnId: String, yarnRequirementsJson: String?): Double? {
        val slot = project.yarnIds.indexOf(yarnId)
        if (slot < 0) return null
        project.yarnUsedGrams[yarnId]?.takeIf { it > 0 }?.let { return it }
        return estimateFromPattern(project, yarnId, yarnRequirementsJson)
    }

    fun estimateFromPattern(project: Project, yarnId: String, yarnRequirementsJson: String?): Double? {
        val slot = project.yarnIds.indexOf(yarnId)
        if (slot < 0) return null
        val req = YarnRequirementsParser.parse(yarnRequirementsJson)
        // The total is split evenly across the project's yarns, so 300 g over 3 yarns gives 100 g
        // each.
        val count = project.yarnIds.size.coerceAtLeast(1)
        val fromTotal = req.gramsApprox
            ?.takeIf { it > 0 }
            ?.let { it / count }
        val line = req.yarns.getOrNull(slot)
        val lineGrams = YarnUsageGrams.parse(line?.quantity)
        // A per-line quantity takes priority over the split total.
        if (lineGrams != null) return lineGrams
        if (fromTotal != null) return fromTotal
        // The free-text amount only applies when the project uses a single yarn.
        val textGrams = YarnUsageGrams.parse(req.text)
        if (textGrams != null && count == 1) return textGrams
        return null
    }
}
