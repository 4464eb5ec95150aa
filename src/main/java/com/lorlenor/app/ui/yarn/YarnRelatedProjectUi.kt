package com.lorlenor.app.ui.yarn

import com.lorlenor.shared.domain.model.Project

/** UI-ready related project row. */
data class YarnRelatedProjectUi(
    val project: Project,
    /** Grams used in this project, if known. */
    val usedGrams: Double?,
)
