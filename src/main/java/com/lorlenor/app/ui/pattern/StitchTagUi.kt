/*
 * Shows a pattern's stitch tags in two modes: read-only and editable. Both modes draw thumbnails
 * through StitchSymbolThumbnail. The read-only view renders the stitch text as mention text when
 * it holds an '@'. Otherwise it lays out one chip per name, each resolved against
 * BuiltinStitchCatalog. The editor leaves the tag string with the caller through onChange and
 * parses stitch mentions out of it. With a navController it also shows chips for the linked
 * stitches and a shortcut to add a stitch, seeded from the trailing @word.
 */
package com.lorlenor.app.ui.pattern

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.lorlenor.app.navigation.Routes
import com.lorlenor.app.platform.LocalPathImage
import com.lorlenor.app.ui.components.MentionText
import com.lorlenor.app.ui.components.MentionTextField
import com.lorlenor.app.ui.components.PicassoIcon
import com.lorlenor.app.ui.components.PicassoIconKind
import com.lorlenor.app.ui.components.PicassoSectionTitle
import com.lorlenor.app.ui.components.rememberMentionTargets
import com.lorlenor.shared.domain.mention.MentionKind
import com.lorlenor.shared.domain.mention.MentionSyntax
import com.lorlenor.shared.domain.model.BuiltinStitchCatalog
import com.lorlenor.shared.domain.model.StitchInfo

/** 针法图优先：图片 -> 符号 -> 占位 */
@Composable
fun StitchSymbolThumbnail(
    stitch: StitchInfo?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
) {
    // Prefers imageUrl and uses symbolUrl only when imageUrl is null; a null stitch leaves both
    // image and fallback null.
    val image = stitch?.imageUrl ?: stitch?.symbolUrl
    // 仅当主图来自 imageUrl 且符号图不同时，才把符号图作为备用
    val fallback = stitch?.symbolUrl?.takeIf { stitch?.imageUrl != null && it != image }
    // Null or blank paths skip image loading and show the generic stitch icon at 28dp instead.
    if (!image.isNullOrBlank()) {
        LocalPathImage(
            path = image,
            modifier = modifier,
            contentDescription = contentDescription,
            contentScale = ContentScale.Fit,
            fallbackPath = fallback,
        )
    } else {
        PicassoIcon(PicassoIconKind.Stitch, modifier, contentDescription = contentDescription, size = 28.dp)
    }
}

/**
 * Read-only stitch section. The mention text wins over the name list, and clicks go to
 * onOpenStitch or the add route depending on whether the catalog knows the name.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PatternStitchTagsReadonly(
    stitchNames: List<String>,
    onOpenStitch: (String) -> Unit,
    modifier: Modifier = Modifier,
    stitchText: String? = null,
    navController: NavHostController? = null,
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        PicassoSectionTitle("针法和技巧")
        when {
            // Text without any '@' is not shown at all; control falls through to the name list,
            // and if that is empty too only the title appears.
            !stitchText.isNullOrBlank() && stitchText.contains('@') -> {
                MentionText(text = stitchText, navController = navController)
            }
            stitchNames.isNotEmpty() -> {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    stitchNames.forEach { name ->
                        val info = BuiltinStitchCatalog.findByNameOrAlias(name)
                        // A chip is enabled when the catalog knows the name or when navigation is
                        // available; with neither, tapping does nothing.
                        val clickable = info != null || navController != null
                        Surface(
                            modifier = Modifier.clickable(enabled = clickable) {
                                when {
                                    // A catalog match takes priority, so a known stitch opens its
                                    // detail through onOpenStitch even when navController is
                                    // present; only unknown names go to the add screen prefilled
                                    // with the name.
                                    info != null -> onOpenStitch(info.id)
                                    navController != null -> navController.navigate(Routes.stitchAdd(name))
                                }
                            },
                            shape = MaterialTheme.shapes.small,
                            tonalElevation = 1.dp,
                        ) {
                            Row(
                                modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // info is null for unknown names, which makes the thumbnail fall
                                // back to the placeholder icon.
                                StitchSymbolThumbnail(
                                    stitch = info,
                                    contentDescription = name,
                                    modifier = Modifier
                                        .height(32.dp)
                                        .width(40.dp),
                                )
                                Text(name, style = MaterialTheme.typography.bodyMedium)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Editable stitch section. The text field is the only source of truth, and the chips and add
 * button below are derived from stitchTags on each recomposition.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PatternStitchTagsEditor(
    stitchTags: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    navController: NavHostController? = null,
) {
    val targets = rememberMentionTargets()
    // Keyed on targets, so the Stitch-only filter reruns only when a different target list is
    // supplied.
    val stitchMentions = remember(targets) { targets.filter { it.kind == MentionKind.Stitch } }
    // Re-parsed whenever the text or the stitch targets change, so chips track edits as they are
    // typed.
    val linked = remember(stitchTags, stitchMentions) { MentionSyntax.parse(stitchTags, stitchMentions) }
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        PicassoSectionTitle("针法和技巧")
        Text(
            "输入 @ 从针法库补全；选中后自动带上缩略语与中文名（如 @针法:「K 下针」）。" +
                "点击已链接针法可跳转详情，返回仍在本图解。",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        MentionTextField(
            value = stitchTags,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("针法") },
            placeholder = { Text("@针法") },
            minLines = 3,
            singleLine = false,
        )
        // Chips are shown only with a navController, because tapping a chip does nothing but
        // navigate.
        if (linked.isNotEmpty() && navController != null) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // distinctBy keeps one chip per target id, even if the same stitch is mentioned
                // several times.
                linked.distinctBy { it.target.id }.forEach { span ->
                    val info = BuiltinStitchCatalog.findById(span.target.id)
                        ?: BuiltinStitchCatalog.findByNameOrAlias(span.target.title)
                    // The thumbnail's stitch is looked up by id first, then by title; if both miss
                    // it is null and a placeholder shows.
                    FilterChip(
                        selected = false,
                        onClick = { navController.navigate(Routes.stitchDetail(span.target.id)) },
                        label = {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                StitchSymbolThumbnail(
                                    stitch = info,
                                    contentDescription = span.target.title,
                                    modifier = Modifier.size(20.dp),
                                )
                                Text(span.target.title)
                            }
                        },
                    )
                }
            }
        }
        if (navController != null) {
            // Takes the last @token only if it runs to the end of the trimmed text and is 1–40
            // characters with no whitespace or '@'. For example, "foo @K2tog" yields "K2tog",
            // while "foo @K 下针" yields null because a space follows the K. A null result is passed
            // on unchanged to stitchAdd.
            TextButton(
                onClick = {
                    val last = Regex("""@([^\s@]{1,40})$""").find(stitchTags.trim())?.groupValues?.getOrNull(1)
                    navController.navigate(Routes.stitchAdd(last))
                },
            ) {
                // Icon and label sit in the button's row, with a fixed 6dp spacer between them.
                PicassoIcon(PicassoIconKind.Stitch, size = 16.dp)
                androidx.compose.foundation.layout.Spacer(Modifier.width(6.dp))
                Text("快速新增针法到素材库")
            }
        }
    }
}
