/*
 * Builds the flat list of candidates that can be @-mentioned from stock yarns, yarn library
 * products, patterns, projects, built-in stitches and custom stitches. `targets` combines the
 * three repository streams with the yarn library revision, and on each emission re-reads the
 * library products and custom stitches before passing everything to `build`. Custom stitches are
 * not among the combined flows, so they are re-read only when one of those four flows emits.
 */
package com.lorlenor.shared.domain.mention

import com.lorlenor.shared.domain.model.BuiltinStitchCatalog
import com.lorlenor.shared.domain.model.CustomStitch
import com.lorlenor.shared.domain.model.CustomStitchStore
import com.lorlenor.shared.domain.model.Pattern
import com.lorlenor.shared.domain.model.Project
import com.lorlenor.shared.domain.model.Yarn
import com.lorlenor.shared.domain.model.YarnLibProduct
import com.lorlenor.shared.domain.repository.PatternRepository
import com.lorlenor.shared.domain.repository.ProjectRepository
import com.lorlenor.shared.domain.repository.YarnRepository
import com.lorlenor.shared.domain.yarnlib.YarnLibCatalog
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/**
 * 可 @ 的候选目录。聚合库存纱、基础库、图解、项目与针法，
 * 由 [build]（纯函数）生成扁平候选列表。
 */
class MentionDirectory(
    private val yarns: YarnRepository,
    private val patterns: PatternRepository,
    private val projects: ProjectRepository,
    private val yarnLib: YarnLibCatalog,
    private val customStitches: CustomStitchStore,
) {
    /**
     * 热流：库存纱 / 图解 / 项目 订阅 + yarnlib 版本。
     * 任一变化即重算。
     */
    val targets: Flow<List<MentionTarget>> = combine(
        yarns.observeAll(),
        patterns.observeAll(),
        projects.observeAll(),
        yarnLib.revision,
    ) { yarnList, patternList, projectList, _ ->
        build(
            yarns = yarnList,
            patterns = patternList,
            projects = projectList,
            products = yarnLib.listAllProducts(),
            customStitches = customStitches.list(),
        )
    }

    /**
     * `build` sits in the companion so it can be called with plain lists and needs no
     * repositories.
     */
    companion object {
        /**
         * 纯函数：各来源 → 扁平候选列表。草稿状态的库存纱、图解、项目不纳入。
         */
        fun build(
            yarns: List<Yarn>,
            patterns: List<Pattern>,
            projects: List<Project>,
            products: List<YarnLibProduct>,
            customStitches: List<CustomStitch> = emptyList(),
        ): List<MentionTarget> {
            // Candidates are appended source by source, so the result order is fixed: yarns,
            // products, patterns, projects, built-in stitches, custom stitches.
            val out = mutableListOf<MentionTarget>()

            // 库存纱
            for (y in yarns.filter { !it.isDraft }) {
                // Trimmed blanks and a color equal to the name are dropped. For example, "Merino"
                // with " Red " gives "Merino Red", while "Merino" with "Merino" gives "Merino". If
                // both parts are blank, the raw name is used.
                val title = listOf(y.name, y.colorName)
                    .map { it.trim() }.filter { it.isNotEmpty() }.distinct()
                    .joinToString(" ")
                    .ifBlank { y.name }
                // A null brand leaves only "库存" as the subtitle, while brand "X" gives "X · 库存".
                // The aliases keep the untrimmed name, color and brand, not the joined title.
                out += MentionTarget(
                    kind = MentionKind.Yarn,
                    id = y.id,
                    title = title,
                    subtitle = listOfNotNull(y.brand, "库存").joinToString(" · "),
                    aliases = listOfNotNull(y.name, y.colorName, y.brand).filter { it.isNotBlank() },
                )
            }

            // 基础库产品
            for (yl in products) {
                // Falls back to the original name when the Chinese name is null or blank.
                val title = yl.nameZh?.takeIf { it.isNotBlank() } ?: yl.name
                // The id joins vendorId and product id with "/", so equal product ids from
                // different vendors stay distinct. A blank brand leaves only "基础库" as the
                // subtitle. Aliases are not deduplicated.
                out += MentionTarget(
                    kind = MentionKind.YarnLib,
                    id = "${yl.vendorId}/${yl.id}",
                    title = title,
                    subtitle = listOf(yl.brand, "基础库").filter { it.isNotBlank() }.joinToString(" · "),
                    aliases = listOf(yl.name, yl.nameZh).plus(yl.aliases).filterNotNull().filter { it.isNotBlank() },
                )
            }

            // 用户图解
            for (p in patterns.filter { !it.isDraft }) {
                // The title is the only alias, with no trimming or blank check.
                out += MentionTarget(
                    kind = MentionKind.Pattern,
                    id = p.id,
                    title = p.title,
                    subtitle = "图解",
                    aliases = listOf(p.title),
                )
            }

            // 用户项目
            for (p in projects.filter { !it.isDraft }) {
                // Projects mirror patterns, using the name as both title and sole alias.
                out += MentionTarget(
                    kind = MentionKind.Project,
                    id = p.id,
                    title = p.name,
                    subtitle = "项目",
                    aliases = listOf(p.name),
                )
            }

            // 内置针法：
            // - 通过 [BuiltinStitchCatalog] 暴露；中文名不含主缩写时 title 用主缩写 + 中文名
            // - aliases 包含主缩写、中文名与全部别名（去重）
            for (s in BuiltinStitchCatalog.ALL) {
                // The primary abbreviation is the first catalog alias, or an empty string when
                // there are none.
                val primary = s.aliases.firstOrNull().orEmpty()
                // For example, primary "k" with nameZh "下针" becomes "k 下针", but if nameZh already
                // contains "K", case ignored, the abbreviation is not repeated.
                val title = if (primary.isNotBlank() && !s.nameZh.contains(primary, ignoreCase = true)) {
                    "$primary ${s.nameZh}"
                } else {
                    s.nameZh
                }
                // `distinct` matters here because primary is also the first entry of s.aliases.
                out += MentionTarget(
                    kind = MentionKind.Stitch,
                    id = s.id,
                    title = title,
                    subtitle = "针法",
                    aliases = listOf(primary, s.nameZh).plus(s.aliases).filter { it.isNotBlank() }.distinct(),
                )
            }

            // 用户自定义针法
            for (c in customStitches) {
                // A blank abbreviation leaves the title as just the Chinese name.
                val zh = if (c.abbr.isNotBlank()) "${c.abbr} ${c.nameZh}" else c.nameZh
                // This shares MentionKind.Stitch with the built-in stitches, and only the subtitle
                // "我的针法" tells them apart.
                out += MentionTarget(
                    kind = MentionKind.Stitch,
                    id = c.id,
                    title = zh,
                    subtitle = "我的针法",
                    aliases = listOfNotNull(c.abbr, c.nameZh).filter { it.isNotBlank() },
                )
            }

            // Duplicate titles or ids across sources are kept as they are.
            return out
        }

    }
}
