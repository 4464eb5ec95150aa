package com.lorlenor.app.ui.yarn

import com.lorlenor.shared.domain.model.Project

/** A project using this yarn plus any project-specific photos. */
internal data class YarnUsageRow(
	val project: Project,
	val photos: List<String>,
)
