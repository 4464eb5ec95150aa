package com.lorlenor.shared.domain.model

/**
 * 针织阅读器状态（项目级）。
 * 按 projectId 隔离。
 */
data class ProjectReaderState(
    val projectId: String,
    val currentPage: Int = 0,
    val zoom: Float = 1f,
    val rulerEnabled: Boolean = false,
    val rulerHorizontal: Boolean = true,
    val rulerNorm: Float = 0.5f,
    val rulerVNorm: Float = 0.5f,
    val rulerPages: List<ReaderRulerPageState> = emptyList(),
    val rulers: List<ReaderRuler> = emptyList(),
    val lastOpenedAt: Long,
)
