package com.lorlenor.app.ui.components

import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.lorlenor.app.navigation.Routes
import com.lorlenor.shared.domain.mention.MentionDirectory
import com.lorlenor.shared.domain.mention.MentionKind
import com.lorlenor.shared.domain.mention.MentionSyntax
import com.lorlenor.shared.domain.mention.MentionTarget
import org.koin.compose.currentKoinScope

/**
 * Resolve the live mention targets from the [MentionDirectory] in the current Koin scope.
 */
@Composable
fun rememberMentionTargets(): List<MentionTarget> {
    val scope = currentKoinScope()
    val directory = remember(scope) { scope.get<MentionDirectory>() }
    val targets by directory.targets.collectAsStateWithLifecycle(initialValue = emptyList())
    return targets
}

/**
 * Detail route for a [MentionTarget]. A YarnLib id carries a brand id and an item id; when it
 * doesn't split into both, the route falls back to the brands hub.
 */
fun MentionTarget.navigateRoute(): String = when (kind) {
    MentionKind.Yarn -> Routes.yarnDetail(id)
    MentionKind.Pattern -> Routes.patternDetail(id)
    MentionKind.Project -> Routes.projectDetail(id)
    MentionKind.Stitch -> Routes.stitchDetail(id)
    MentionKind.YarnLib -> {
        val parts = id.split('~', limit = 2)
        if (parts.size == 2) Routes.yarnLibProduct(parts[0], parts[1]) else "tools/brands"
    }
}

/**
 * Read-only mention-aware text: renders [text] with its resolved mentions shown as underlined,
 * tappable links. Parses against the live [rememberMentionTargets]; anything that doesn't resolve
 * stays plain text.
 *
 * Tapping a link calls [onMentionClick] when given, else navigates [navController] (if any) to
 * [navigateRoute].
 */
@Composable
fun MentionText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = LocalTextStyle.current,
    navController: NavHostController? = null,
    onMentionClick: ((MentionTarget) -> Unit)? = null,
) {
    val targets = rememberMentionTargets()
    val spans = remember(text, targets) { MentionSyntax.parse(text, targets) }
    val primary = MaterialTheme.colorScheme.primary
    val annotated = remember(text, spans, primary) {
        buildAnnotatedString {
            if (spans.isEmpty()) {
                append(text)
                return@buildAnnotatedString
            }
            var cursor = 0
            for (span in spans) {
                if (span.start > cursor) append(text.substring(cursor, span.start))
                pushStringAnnotation(
                    MENTION_TAG,
                    annotation = "${span.target.kind.name}$MENTION_ANNOTATION_SEP${span.target.id}",
                )
                withStyle(
                    SpanStyle(
                        color = primary,
                        textDecoration = TextDecoration.Underline,
                        fontWeight = FontWeight.Medium,
                    ),
                ) { append(text.substring(span.start, span.endExclusive)) }
                pop()
                cursor = span.endExclusive
            }
            if (cursor < text.length) append(text.substring(cursor))
        }
    }
    val handle: (MentionTarget) -> Unit = onMentionClick ?: remember(navController) {
        { target -> navController?.navigate(target.navigateRoute()) }
    }
    ClickableText(
        text = annotated,
        style = style,
        modifier = modifier,
        onClick = { offset ->
            annotated.getStringAnnotations(MENTION_TAG, offset, offset).firstOrNull()?.let {
                val parts = it.item.split(MENTION_ANNOTATION_SEP, limit = 2)
                val kind = parts.getOrNull(0)?.let { kindName ->
                    runCatching { MentionKind.valueOf(kindName) }.getOrNull()
                }
                val id = parts.getOrNull(1)
                // Prefer the span's resolved target; fall back to a directory lookup.
                spans.firstOrNull { span -> span.target.kind == kind && span.target.id == id }?.target
                    ?.let(handle)
                    ?: targets.firstOrNull { t -> t.kind == kind && t.id == id }?.let(handle)
            }
        },
    )
}

private const val MENTION_TAG = "mention"
private const val MENTION_ANNOTATION_SEP = '\t'
