package com.lorlenor.shared.domain.model

data class CustomStitch(
    val id: String,
    val nameZh: String,
    val abbr: String = "",
    val summary: String = "",
    val imagePaths: List<String> = emptyList(),
    val tutorialUrls: List<String> = emptyList(),
) {
    /**
     * aliases holds only the abbreviation (read as aliases[0] by the stitch screens), and none when
     * abbr is blank; tutorial URLs become one newline-joined string; no images gives a null main
     * image.
     */
    fun toStitchInfo(): StitchInfo {
        return StitchInfo(
            id = id,
            displayName = nameZh,
            aliases = listOfNotNull(abbr.takeIf { it.isNotBlank() }),
            shortHint = summary.ifBlank { "用户添加的针法/技巧" },
            learningVideoUrl = tutorialUrls.joinToString("\n"),
            category = "我的针法",
            mainImagePath = imagePaths.firstOrNull(),
            steps = emptyList(),
        )
    }
}
