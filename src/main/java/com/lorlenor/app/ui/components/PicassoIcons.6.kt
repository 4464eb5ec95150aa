package com.lorlenor.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Plain map with no locking, so it is written only from callers on one thread. It holds at most
 * one entry per kind, because the key comes from the kind name alone.
 */
private val colorfulCache: MutableMap<String, ImageVector> = LinkedHashMap()

val PicassoNavIconSize: Dp = 24.dp

val PicassoToolIconSize: Dp = 24.dp

val PicassoTopBarIconSize: Dp = 24.dp

val PicassoDetailIconSize: Dp = 24.dp

internal fun buildColorfulVectorColorFill(colorFill: PathBuilder) {
    // Each fill lies inside the left end of one ring from the ink stroke. The first fill spans x
    // 4..7 within a ring spanning x 3..20.
    colorFill.fillPoly(listOf(4f to 5f, 7f to 4.5f, 7f to 7.5f, 4f to 8f))
    colorFill.fillPoly(listOf(6f to 11f, 9f to 10.5f, 9f to 13.5f, 6f to 14f))
    colorFill.fillPoly(listOf(5f to 17f, 8f to 16.5f, 8f to 19.5f, 5f to 20f))
}

internal fun buildColorfulVectorInkStroke(inkStroke: PathBuilder) {
    inkStroke.thickRing(listOf(3f to 4f, 20f to 3f, 20f to 8f, 3f to 9f))
    inkStroke.thickRing(listOf(5f to 10f, 21f to 9f, 21f to 14f, 5f to 15f))
    inkStroke.thickRing(listOf(4f to 16f, 19f to 15f, 19f to 20f, 4f to 21f))
}

internal fun buildColorfulVectorFacetLine(facetLine: PathBuilder) {
    facetLine.thickLine(9f, 5.5f, 18f, 5f, 1.1f)
    facetLine.thickLine(11f, 11.5f, 19f, 11f, 1.1f)
    facetLine.thickLine(10f, 17.5f, 17f, 17f, 1.1f)
}

// Builds each icon vector once and caches it by a versioned key.
fun picassoIconVector(kind: PicassoIconKind): ImageVector {
    // Changing the prefix leaves earlier entries unreachable and rebuilds every kind on its next
    // call.
    val key = "v8_" + kind.name
    val cache = colorfulCache
    var o = cache[key]
    if (o == null) {
        o = buildColorfulVector(kind)
        cache[key] = o
    }
    return o
}

/**
 * Later calls rebuild. A PicassoIcon keeps its remembered vector until kind or colorful changes.
 */
fun invalidatePicassoIconCache() {
    colorfulCache.clear()
}

@Composable
fun PicassoIcon(
    kind: PicassoIconKind,
    modifier: Modifier = Modifier,
    colorful: Boolean = true,
    color: Color = LocalContentColor.current,
    size: Dp = 24.dp,
    contentDescription: String? = null
) {
    // The vector is the same whether or not colorful is set. Only the tint below differs.
    val vector = remember(kind, colorful) { picassoIconVector(kind) }
    Icon(
        vector,
        contentDescription,
        modifier.then(Modifier.size(size)),
        if (colorful) Color.Unspecified else color
    )
}

@Composable
fun PicassoSectionTitle(title: String, modifier: Modifier = Modifier) {
    Text(
        text = title,
        modifier = modifier,
        style = MaterialTheme.typography.titleMedium
    )
}

@Composable
fun PicassoDetailRow(label: String, value: String, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium
        )
        Text(
            text = value,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
