/*
 * Wraps an outlined text field so that a mention being typed at the caret opens a list of tappable
 * suggestions below it. The field keeps its own TextFieldValue, so the caret position survives
 * recomposition, and reports only plain text to the caller. On each edit or caret move, the text
 * and caret are passed to MentionSyntax.findQuery. The query it returns then filters the
 * remembered targets. Picking a suggestion rewrites the text around the caret and moves the caret
 * past the inserted token.
 */
package com.lorlenor.app.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.lorlenor.shared.domain.mention.MentionQuery
import com.lorlenor.shared.domain.mention.MentionSyntax
import com.lorlenor.shared.domain.mention.MentionTarget

/**
 * Text field that offers "@mention" autocomplete using [MentionSyntax]. While the user types a
 * mention query at the caret, a list of matching targets from [rememberMentionTargets] appears;
 * tapping an entry inserts the target's token into [value].
 */
@Composable
fun MentionTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: (@Composable () -> Unit)? = null,
    placeholder: (@Composable () -> Unit)? = null,
    minLines: Int = 1,
    maxLines: Int = Int.MAX_VALUE,
    singleLine: Boolean = false,
    supportingHint: Boolean = true,
) {
    // Targets are read once per composition and act as a key for the filtered suggestions below.
    val targets = rememberMentionTargets()
    // The initial value is used only on first composition, and later outside changes arrive
    // through the effect below.
    var field by remember { mutableStateOf(TextFieldValue(value)) }
    // Keep internal field in sync if the caller swaps the value from outside.
    LaunchedEffect(value) {
        // Only differing text is copied in, so the echo of the field's own edits leaves selection
        // and composition untouched.
        if (value != field.text) field = field.copy(text = value)
    }

    // TextFieldValue includes the selection, so a plain caret move with no text change also
    // recomputes the query.
    val query: MentionQuery? = remember(field) {
        MentionSyntax.findQuery(field.text, field.selection.start)
    }
    // No active query gives an empty list, which hides the popup; otherwise targets are filtered
    // by the raw query text.
    val suggestions = remember(query, targets) {
        if (query == null) emptyList() else MentionSyntax.filter(targets, query.raw)
    }

    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Edits update local state first, so the caret is kept, then pass only the text upward.
        OutlinedTextField(
            value = field,
            onValueChange = { new ->
                field = new
                onValueChange(new.text)
            },
            modifier = Modifier.fillMaxWidth(),
            label = label,
            placeholder = placeholder,
            singleLine = singleLine,
            minLines = minLines,
            maxLines = if (singleLine) 1 else maxLines,
            supportingText = if (supportingHint) {
                { Text("Type @ to add a yarn, project or pattern") }
            } else null,
        )
        if (suggestions.isNotEmpty()) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                tonalElevation = 2.dp,
                shape = MaterialTheme.shapes.small,
            ) {
                // The list is capped at 220dp and scrolls once the matches are taller than that.
                Column(Modifier.heightIn(max = 220.dp).verticalScroll(rememberScrollState())) {
                    suggestions.forEach { target ->
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // The query captured in this composition supplies atIndex, so
                                    // a null query makes the tap do nothing.
                                    if (query != null) {
                                        val token = MentionSyntax.insertToken(target)
                                        // Replace the typed query with the token and a space, keeping the rest.
                                        val caret = field.selection.start
                                        // For example, with "Hi @ca" and the caret at 6, atIndex 3
                                        // keeps "Hi " and drops "@ca".
                                        val before = field.text.substring(0, query.atIndex)
                                        val after = field.text.substring(caret)
                                        val newText = before + token + " " + after
                                        // With atIndex 3 and a 10-character token, the caret lands
                                        // at 14, just after the added space.
                                        val newCaret = query.atIndex + token.length + 1
                                        field = TextFieldValue(newText, TextRange(newCaret))
                                        // The caller receives the same text as field, so the sync
                                        // effect finds nothing to change.
                                        onValueChange(newText)
                                    }
                                }
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                        ) {
                            // Each row shows the target's title above a smaller, muted subtitle.
                            Text(target.title, style = MaterialTheme.typography.bodyLarge)
                            Text(
                                target.subtitle,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
            }
        }
    }
}
