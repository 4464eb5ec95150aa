/*
 * Draws the app's multi-colour icons as Compose vectors built in code on a 24-unit grid, and adds
 * a few small themed text and glyph composables. buildColorfulVector builds each icon kind by
 * stacking layers in paint order, usually palette-coloured fills first, then a solid ink layer,
 * then thin facet lines, with each layer being one path filled in a single colour. Every shape,
 * lines included, is a filled polygon: thickLine turns a segment into a quad, thickRing chains
 * such quads round a closed outline, and fillPoly fills a point list directly. picassoIconVector
 * builds each kind once and keeps it in a shared map until invalidatePicassoIconCache empties it.
 * The PicassoIcon composable draws the cached vector either in its own colours or tinted flat.
 */
package com.lorlenor.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.hypot

/**
 * Default width, in viewport units, of the quads that thickLine and thickRing draw. With the
 * 24-unit viewport shown at 24.dp one unit is 1dp, so 1.85 appears as about 1.85dp, and at
 * PicassoToolIconSize (48.dp) as about 3.7dp.
 */
private const val STROKE = 1.85f
/**
 * Width that the facetLine layer step hands to inkStroke; the facet bodies below also pass 1.1f
 * straight to each of their own thickLine calls, and those widths shape their quads.
 */
private const val FACET = 1.1f
/**
 * Edge length of the square coordinate grid that every shape here is plotted on;
 * buildColorfulVector uses the same 24 for its viewport width and height.
 */
private const val VIEWPORT = 24f

// Version tag of the icon art, used in icon cache keys.
private const val ICON_CACHE_TAG = "v8"

/** Bottom-nav icons. */
val PicassoNavIconSize = 28.dp

/** Tool-tile icons. */
val PicassoToolIconSize = 48.dp

/** Top bar icons. */
val PicassoTopBarIconSize = 28.dp

/** Small detail/palette icons. */
val PicassoDetailIconSize = 22.dp

/**
 * Map that lives for the whole process, from a versioned key to a built icon vector. Within this
 * file, only picassoIconVector reads and fills it, and only invalidatePicassoIconCache empties it.
 */
private val colorfulCache = mutableMapOf<String, ImageVector>()

// Draws a line of width w as a filled quad, offset along the line's normal.
private fun PathBuilder.thickLine(x1: Float, y1: Float, x2: Float, y2: Float, w: Float = STROKE) {
    // Direction of the segment; its length sets the scale of the normal computed two lines down.
    val dx = x2 - x1; val dy = y2 - y1
    // A zero-length segment would divide by zero on the next line. The floor of 0.001 keeps the
    // division finite, and because dx and dy are then 0 the normal is 0 and the quad collapses to
    // a point that covers nothing.
    val len = hypot(dx, dy).coerceAtLeast(0.001f)
    // Turns the direction a quarter turn to get the normal and scales it to half the width, so the
    // quad reaches w/2 on each side. Example: from (2,12) to (6,12) with w = 2, dx = 4, dy = 0,
    // len = 4, nx = 0 and ny = 1, so the corners are (2,13), (6,13), (6,11) and (2,11).
    val nx = -dy / len * w / 2f; val ny = dx / len * w / 2f
    // The corners run along one side and back along the other, so the result is a plain rectangle
    // with square ends and no caps reaching past the endpoints.
    moveTo(x1 + nx, y1 + ny)
    lineTo(x2 + nx, y2 + ny)
    lineTo(x2 - nx, y2 - ny)
    lineTo(x1 - nx, y1 - ny)
    // Closing makes each quad its own sub-path, so many calls can share one PathBuilder and the
    // whole layer is still filled in one colour.
    close()
}

// Closed outline: a thick line from each point to the next, wrapping back to the first.
private fun PathBuilder.thickRing(points: List<Pair<Float, Float>>, w: Float = STROKE) {
    // Emits one separate quad per edge. Neighbouring quads simply overlap at the shared point
    // instead of being joined with a mitre or a round join.
    for (i in points.indices) {
        val (x1, y1) = points[i]
        // The modulo wraps the last index back to 0, which closes the outline: with four points, i
        // = 3 pairs the fourth point with the first. A single point gives one zero-length line
        // that covers nothing, and an empty list draws nothing.
        val (x2, y2) = points[(i + 1) % points.size]
        thickLine(x1, y1, x2, y2, w)
    }
}

/**
 * Fills the polygon through the points in the given order. It adds no width, so its edges sit
 * exactly on the coordinates, while a thickRing over the same points spreads w/2 to each side of
 * them.
 */
private fun PathBuilder.fillPoly(points: List<Pair<Float, Float>>) {
    // Guard for empty input, where points[0] would throw.
    if (points.isEmpty()) return
    moveTo(points[0].first, points[0].second)
    // The loop starts at index 1 because the first point was already used by moveTo; a list of one
    // or two points gives a shape with no area.
    for (i in 1 until points.size) lineTo(points[i].first, points[i].second)
    // close adds the edge back to the first point, so callers never need to repeat it. A list that
    // does repeat it, as colorfulFill49 does, only adds a zero-length edge.
    close()
}

/**
 * Adds one path, filled solid with PicassoPalette.ink and with no stroke, built by running the
 * block on a fresh PathBuilder. Line thickness therefore comes from the geometry the block makes
 * through thickLine and thickRing, not from a stroke width.
 */
private fun ImageVector.Builder.inkStroke(
    w: Float = STROKE,
    pathBuilder: PathBuilder.() -> Unit,
) {
    // Single flat ink fill, no outline stroke.
    addPath(
        pathData = PathBuilder().apply(pathBuilder).nodes,
        fill = SolidColor(PicassoPalette.ink),
        fillAlpha = 1f,
        stroke = null,
        strokeLineWidth = 0f,
        strokeLineMiter = 4f,
    )
}

/**
 * Gives the same ink-coloured fill as inkStroke, but as a separate path added after the main ink,
 * so its thin lines come last in paint order.
 */
private fun ImageVector.Builder.facetLine(pathBuilder: PathBuilder.() -> Unit) = inkStroke(FACET, pathBuilder)

/**
 * Adds one path filled with the given colour and with no stroke. Each call becomes its own layer
 * and paints over any layer added before it on the same builder.
 */
private fun ImageVector.Builder.colorFill(color: Color, pathBuilder: PathBuilder.() -> Unit) {
    addPath(
        pathData = PathBuilder().apply(pathBuilder).nodes,
        fill = SolidColor(color),
        fillAlpha = 1f,
        stroke = null,
        strokeLineWidth = 0f,
        strokeLineMiter = 4f,
    )
}

// The dispatcher below calls the three layer steps in plain form, with the builder first.
@JvmName("colorFillOn")
private fun colorFill(builder: ImageVector.Builder, color: Color, block: (PathBuilder) -> Unit) =
    builder.colorFill(color, block)

/**
 * On the JVM a top-level extension compiles to a static method that takes its receiver first, and
 * both function types compile to Function1. This plain overload would therefore clash with the
 * extension above, and the JvmName gives it a separate JVM name, just as colorFillOn does for
 * colorFill.
 */
@JvmName("inkStrokeOn")
private fun inkStroke(builder: ImageVector.Builder, w: Float = STROKE, block: (PathBuilder) -> Unit) =
    builder.inkStroke(w, block)

/**
 * This wrapper has the same JVM name clash and is handled the same way; it takes no width and
 * leaves facetLine to supply FACET.
 */
@JvmName("facetLineOn")
private fun facetLine(builder: ImageVector.Builder, block: (PathBuilder) -> Unit) = builder.facetLine(block)

/**
 * Builds the colorful vector for [kind] from palette fills, ink strokes and facet lines, on the
 * same 24×24 grid as the built-in icons.
 */
private fun buildColorfulVector(kind: PicassoIconKind): ImageVector =
    ImageVector.Builder(
        name = "PicassoColor_${kind.name}",
        defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 24f, viewportHeight = 24f,
    ).apply {
        // Each branch adds its layers in the order listed, and later paths paint over earlier
        // ones, so reordering the calls changes which shape shows on top. Most branches end with
        // an ink outline and then facet lines, so the outlines cover the edges of the fills they
        // frame.
        when (kind) {
            // The coral line is added after the ink layer, so it paints over the ink wherever the
            // two overlap.
            PicassoIconKind.Yarn -> {
                // colorfulShape2 fills the whole eight-point outline, and the next two steps lay
                // green and greenDark patches over its upper and lower parts.
                colorFill(this, PicassoPalette.greenLight, PathBuilder::colorfulShape2)
                colorFill(this, PicassoPalette.green, PathBuilder::colorfulShape3)
                colorFill(this, PicassoPalette.greenDark, PathBuilder::colorfulShape4)
                // The named block argument lets the width stay at its STROKE default while the
                // block is still passed.
                inkStroke(this, block = PathBuilder::colorfulInk5)
                colorFill(this, PicassoPalette.coral, PathBuilder::colorfulShape6)
            }
            PicassoIconKind.Pattern -> {
                colorFill(this, PicassoPalette.sage, PathBuilder::colorfulShape7)
                colorFill(this, PicassoPalette.cream, PathBuilder::colorfulShape8)
                colorFill(this, PicassoPalette.greenDark, PathBuilder::colorfulShape9)
                colorFill(this, PicassoPalette.coral, PathBuilder::colorfulShape10)
                colorFill(this, PicassoPalette.gold, PathBuilder::colorfulShape11)
                inkStroke(this, block = PathBuilder::colorfulInk12)
            }
            PicassoIconKind.Project -> {
                colorFill(this, PicassoPalette.coral, PathBuilder::colorfulShape13)
                colorFill(this, PicassoPalette.coralDark, PathBuilder::colorfulShape14)
                colorFill(this, PicassoPalette.cream, PathBuilder::colorfulShape15)
                // colorfulInk16 only calls fillPoly, so here it fills the two side quads spanning
                // x 3–7 and 17–21 in gold, beneath the ink outline added next.
                colorFill(this, PicassoPalette.gold, PathBuilder::colorfulInk16)
                inkStroke(this, block = PathBuilder::colorfulInk17)
            }
            PicassoIconKind.Tools -> {
                colorFill(this, PicassoPalette.gold, PathBuilder::colorfulShape18)
                colorFill(this, PicassoPalette.goldDark, PathBuilder::colorfulShape19)
                colorFill(this, PicassoPalette.green, PathBuilder::colorfulShape20)
                colorFill(this, PicassoPalette.coral, PathBuilder::colorfulShape21)
                // The ink diagonals stop where they meet at (12,12), while the gold diagonals
                // under them run on to y = 14, so the gold ends show below the ink's meeting
                // point.
                inkStroke(this, block = PathBuilder::colorfulInk22)
            }
            PicassoIconKind.Me -> {
                colorFill(this, PicassoPalette.gold, PathBuilder::colorfulShape23)
                colorFill(this, PicassoPalette.goldDark, PathBuilder::colorfulShape24)
                colorFill(this, PicassoPalette.green, PathBuilder::colorfulFill25)
                colorFill(this, PicassoPalette.sage, PathBuilder::colorfulFill26)
                inkStroke(this, block = PathBuilder::colorfulInk27)
            }
            PicassoIconKind.Body -> {
                colorFill(this, PicassoPalette.cream, PathBuilder::colorfulFill28)
                colorFill(this, PicassoPalette.goldDark, PathBuilder::colorfulFill29)
                colorFill(this, PicassoPalette.sky, PathBuilder::colorfulFill30)
                colorFill(this, PicassoPalette.coral, PathBuilder::colorfulFill31)
                colorFill(this, PicassoPalette.green, PathBuilder::colorfulFill32)
                colorFill(this, PicassoPalette.coralDark, PathBuilder::colorfulFill33)
                colorFill(this, PicassoPalette.greenDark, PathBuilder::colorfulFill34)
                inkStroke(this, block = PathBuilder::colorfulInk35)
                // The facet layer comes last, so its four thin lines sit over both the coloured
                // fills and the ink outline.
                facetLine(this, PathBuilder::colorfulFacet36)
            }
            PicassoIconKind.Ease -> {
                colorFill(this, PicassoPalette.greenLight, PathBuilder::colorfulFill37)
                colorFill(this, PicassoPalette.greenDark, PathBuilder::colorfulFill38)
                colorFill(this, PicassoPalette.rose, PathBuilder::colorfulFill39)
                inkStroke(this, block = PathBuilder::colorfulInk40)
                // The single vertical facet at x = 12 falls into the gap that colorfulFill39
                // leaves between its two upper rose lines.
                facetLine(this, PathBuilder::colorfulFacet41)
            }
            PicassoIconKind.Needle -> {
                colorFill(this, PicassoPalette.sage, PathBuilder::colorfulFill42)
                colorFill(this, PicassoPalette.greenDark, PathBuilder::colorfulFill43)
                colorFill(this, PicassoPalette.gold, PathBuilder::colorfulFill44)
                colorFill(this, PicassoPalette.cream, PathBuilder::colorfulFill45)
                inkStroke(this, block = PathBuilder::colorfulInk46)
            }
            PicassoIconKind.NeedleCase -> {
                colorFill(this, PicassoPalette.coral, PathBuilder::colorfulFill47)
                colorFill(this, PicassoPalette.coralDark, PathBuilder::colorfulFill48)
                colorFill(this, PicassoPalette.cream, PathBuilder::colorfulFill49)
                colorFill(this, PicassoPalette.sage, PathBuilder::colorfulFill50)
                colorFill(this, PicassoPalette.gold, PathBuilder::colorfulFill51)
                inkStroke(this, block = PathBuilder::colorfulInk52)
            }
            PicassoIconKind.Report -> {
                colorFill(this, PicassoPalette.cream, PathBuilder::colorfulFill53)
                colorFill(this, PicassoPalette.goldDark, PathBuilder::colorfulFill54)
                colorFill(this, PicassoPalette.green, PathBuilder::colorfulFill55)
                colorFill(this, PicassoPalette.coral, PathBuilder::colorfulFill56)
                colorFill(this, PicassoPalette.sky, PathBuilder::colorfulFill57)
                // pageInk traces the same five points as colorfulFill53, so its outline follows
                // the edge of the cream page.
                inkStroke(this, block = PathBuilder::pageInk)
            }
            PicassoIconKind.Barcode -> {
                // Seven colours for seven bars, with the same ink colour at both ends.
                val colors = listOf(
                    PicassoPalette.ink, PicassoPalette.green, PicassoPalette.gold, PicassoPalette.coral,
                    PicassoPalette.sage, PicassoPalette.sky, PicassoPalette.ink,
                )
                // Bar centres sit three units apart from 3 to 21. Each bar spans x ± width/2, so
                // the first bar runs from 2.05 to 3.95.
                val xs = listOf(3f, 6f, 9f, 12f, 15f, 18f, 21f)
                // Widths are matched to bars by position. zip stops at the shortest list, so all
                // three lists must stay seven long or the extra bars are dropped without error.
                val widths = listOf(1.9f, 1.5f, 2f, 1.5f, 2f, 1.5f, 1.9f)
                // One coloured bar per (x, colour, width) triple.
                for ((xAndColor, width) in xs.zip(colors).zip(widths)) {
                    val (x, color) = xAndColor
                    // Inside the plain wrapper's block the PathBuilder arrives as it, not as the
                    // receiver.
                    colorFill(this, color) { it.stripeFill(x, width) }
                }
                // One thin diagonal from (3,8) to (21,10), painted over all seven bars.
                facetLine(this, PathBuilder::diagonalFacet)
            }
            PicassoIconKind.Chart -> {
                colorFill(this, PicassoPalette.cream, PathBuilder::sheetFill)
                colorFill(this, PicassoPalette.goldDark, PathBuilder::cornerSquareFill)
                colorFill(this, PicassoPalette.green, PathBuilder::crossStrokeFill)
                colorFill(this, PicassoPalette.coral, PathBuilder::crossBackStrokeFill)
                inkStroke(this, block = PathBuilder::sheetInk)
                // gridFacet's lines at 9 and 15 cut the 3–21 sheet into thirds, and the goldDark
                // corner square fills exactly the top-left cell, 3–9 on both axes.
                facetLine(this, PathBuilder::gridFacet)
            }
            PicassoIconKind.Counter -> {
                colorFill(this, PicassoPalette.cream, PathBuilder::cardFill)
                colorFill(this, PicassoPalette.coral, PathBuilder::textLinesFill)
                colorFill(this, PicassoPalette.green, PathBuilder::plusFill)
                inkStroke(this, block = PathBuilder::cardInk)
            }
            PicassoIconKind.Colorwork -> {
                // Nine colours for the nine cells, so each colour is used once.
                val colors = listOf(
                    PicassoPalette.green, PicassoPalette.gold, PicassoPalette.coral,
                    PicassoPalette.sky, PicassoPalette.rose, PicassoPalette.sage,
                    PicassoPalette.greenLight, PicassoPalette.goldDark, PicassoPalette.coralDark,
                )
                // 3×3 grid of cells, colours taken in order.
                var index = 0
                // Cells are visited row by row, so index counts 0 to 8 across each row before
                // moving down; the modulo would only repeat colours if the list held fewer than
                // nine.
                for (row in 0 until 3) {
                    for (col in 0 until 3) {
                        // Cell origins step by 6.5 from 3, so columns start at 3, 9.5 and 16. With
                        // tileFill's 5.5-wide top edge the last cell reaches 21.5 and a 1-unit gap
                        // stays between cells.
                        val x = col * 6.5f + 3f
                        val y = row * 6.5f + 3f
                        colorFill(this, colors[index % colors.size]) { it.tileFill(x, y) }
                        index++
                    }
                }
                // Passes 1.1f as the width. tileGridInk computes cell origins with the same
                // formula, so its outlines fall on these cells only while both formulas stay the
                // same.
                inkStroke(this, 1.1f, PathBuilder::tileGridInk)
            }
            PicassoIconKind.Stitch -> {
                colorFill(this, PicassoPalette.cream, PathBuilder::chevronSheetFill)
                colorFill(this, PicassoPalette.green, PathBuilder::chevronTopLeftFill)
                colorFill(this, PicassoPalette.coral, PathBuilder::chevronTopRightFill)
                colorFill(this, PicassoPalette.sky, PathBuilder::chevronBottomFill)
                inkStroke(this, block = PathBuilder::chevronSheetInk)
            }
            PicassoIconKind.Motif -> {
                colorFill(this, PicassoPalette.rose, PathBuilder::pinwheelTopFill)
                colorFill(this, PicassoPalette.coral, PathBuilder::pinwheelRightFill)
                colorFill(this, PicassoPalette.green, PathBuilder::pinwheelBottomFill)
                colorFill(this, PicassoPalette.sky, PathBuilder::pinwheelLeftFill)
                colorFill(this, PicassoPalette.gold, PathBuilder::centerSquareFill)
                inkStroke(this, block = PathBuilder::octagonInk)
            }
            // The first four steps draw a shape across roughly x 2–14; the later fills, ink and
            // facets draw quads mostly from x 14 to 22, plus two crossing lines.
            PicassoIconKind.Brand -> {
                colorFill(this, PicassoPalette.greenLight, PathBuilder::skeinFill)
                colorFill(this, PicassoPalette.green, PathBuilder::skeinHighlightFill)
                colorFill(this, PicassoPalette.greenDark, PathBuilder::skeinShadowFill)
                inkStroke(this, block = PathBuilder::skeinInk)
                colorFill(this, PicassoPalette.coral, PathBuilder::yarnTailFill)
                // l90 draws two 1.8-wide lines that cross between y 3 and 20. They and the fills
                // after them are added after skeinInk, so they cover its outline wherever they
                // overlap.
                colorFill(this, PicassoPalette.gold, PathBuilder::l90)
                colorFill(this, PicassoPalette.goldDark, PathBuilder::l91)
                colorFill(this, PicassoPalette.coral, PathBuilder::l92)
                colorFill(this, PicassoPalette.coralDark, PathBuilder::l93)
                colorFill(this, PicassoPalette.cream, PathBuilder::l94)
                inkStroke(this, block = PathBuilder::l95)
                facetLine(this, PathBuilder::l96)
            }
            PicassoIconKind.Edit -> {
                colorFill(this, PicassoPalette.gold, PathBuilder::l97)
                colorFill(this, PicassoPalette.goldDark, PathBuilder::l98)
                colorFill(this, PicassoPalette.coral, PathBuilder::l99)
                inkStroke(this, block = PathBuilder::l100)
                facetLine(this, PathBuilder::l101)
            }
            // Three 4-unit squares, one centred at the top and two at the bottom corners, fill
            // first. l105 then draws two lines from the top square's lower edge at (12,7) down to
            // the top centres of the two lower squares.
            PicassoIconKind.Share -> {
                colorFill(this, PicassoPalette.sky, PathBuilder::l102)
                colorFill(this, PicassoPalette.green, PathBuilder::l103)
                colorFill(this, PicassoPalette.coral, PathBuilder::l104)
                inkStroke(this, block = PathBuilder::l105)
            }
            PicassoIconKind.Add -> {
                colorFill(this, PicassoPalette.rose, PathBuilder::l106)
                colorFill(this, PicassoPalette.cream, PathBuilder::l107)
                // l107's plus, 2.4 wide with arms 10 long centred on (12,12), lies inside the rose
                // quad that l108 outlines.
                inkStroke(this, block = PathBuilder::l108)
            }
            PicassoIconKind.Search -> {
                colorFill(this, PicassoPalette.cream, PathBuilder::l109)
                colorFill(this, PicassoPalette.sky, PathBuilder::l110)
                colorFill(this, PicassoPalette.sage, PathBuilder::l111)
                inkStroke(this, block = PathBuilder::l112)
                // l113 draws a short diagonal from (9,9) to (13,13) inside the cream quad, running
                // parallel to l111's longer diagonal from (15,15) to (21,21).
                facetLine(this, PathBuilder::l113)
            }
            PicassoIconKind.Season -> {
                colorFill(this, PicassoPalette.gold, PathBuilder::l114)
                colorFill(this, PicassoPalette.goldDark, PathBuilder::l115)
                colorFill(this, PicassoPalette.coral, PathBuilder::l116)
                colorFill(this, PicassoPalette.sky, PathBuilder::l117)
                colorFill(this, PicassoPalette.green, PathBuilder::l118)
                colorFill(this, PicassoPalette.rose, PathBuilder::l119)
                // This kind adds no ink layer, so the only dark lines are l120's four thin corner
                // diagonals.
                facetLine(this, PathBuilder::l120)
            }
            PicassoIconKind.Scan -> {
                colorFill(this, PicassoPalette.green, PathBuilder::l121)
                colorFill(this, PicassoPalette.gold, PathBuilder::l122)
                colorFill(this, PicassoPalette.coral, PathBuilder::l123)
                // l124's three bars are drawn 0.9 wide and spaced three units apart at x 8, 11 and
                // 14; the 1.1f passed here goes to the layer step.
                inkStroke(this, 1.1f, PathBuilder::l124)
            }
            // This kind adds no ink or facet layer, so its four coloured lines have no outline.
            PicassoIconKind.Fiber -> {
                colorFill(this, PicassoPalette.sage, PathBuilder::l125)
                colorFill(this, PicassoPalette.green, PathBuilder::l126)
                colorFill(this, PicassoPalette.greenLight, PathBuilder::buildColorfulVectorLambda189Lambda127)
                colorFill(this, PicassoPalette.greenDark, PathBuilder::buildColorfulVectorLambda189Lambda128)
            }
            PicassoIconKind.Weight -> {
                colorFill(this, PicassoPalette.goldDark, PathBuilder::buildColorfulVectorLambda189Lambda129)
                colorFill(this, PicassoPalette.gold, PathBuilder::buildColorfulVectorLambda189Lambda130)
                colorFill(this, PicassoPalette.green, PathBuilder::buildColorfulVectorLambda189Lambda131)
                colorFill(this, PicassoPalette.coral, PathBuilder::buildColorfulVectorLambda189Lambda132)
                // The ink line from (12,6) to (12,18) runs down the middle of the gold triangle
                // drawn two steps earlier.
                inkStroke(this, block = PathBuilder::buildColorfulVectorLambda189Lambda133)
            }
            PicassoIconKind.YarnForm -> {
                colorFill(this, PicassoPalette.sage, PathBuilder::buildColorfulVectorLambda189Lambda134)
                colorFill(this, PicassoPalette.greenDark, PathBuilder::buildColorfulVectorLambda189Lambda135)
                inkStroke(this, block = PathBuilder::buildColorfulVectorLambda189Lambda136)
                facetLine(this, PathBuilder::buildColorfulVectorLambda189Lambda137)
            }
            PicassoIconKind.ForSale -> {
                colorFill(this, PicassoPalette.coral, PathBuilder::buildColorfulVectorLambda189Lambda138)
                colorFill(this, PicassoPalette.gold, PathBuilder::buildColorfulVectorLambda189Lambda139)
                colorFill(this, PicassoPalette.goldDark, PathBuilder::buildColorfulVectorLambda189Lambda140)
                // The ink layer outlines the coral quad and draws one line along the top edge of
                // the goldDark band, from (9,9) to (15,10).
                inkStroke(this, block = PathBuilder::buildColorfulVectorLambda189Lambda141)
            }
            PicassoIconKind.Photo -> {
                colorFill(this, PicassoPalette.cream, PathBuilder::buildColorfulVectorLambda189Lambda142)
                colorFill(this, PicassoPalette.sky, PathBuilder::buildColorfulVectorLambda189Lambda143)
                colorFill(this, PicassoPalette.gold, PathBuilder::buildColorfulVectorLambda189Lambda144)
                inkStroke(this, block = PathBuilder::buildColorfulVectorLambda189Lambda145)
                // The facet runs along the top edge of the sky fill, from (6,14) to (18,13).
                facetLine(this, PathBuilder::buildColorfulVectorLambda189Lambda146)
            }
            PicassoIconKind.SimilarYarn -> {
                colorFill(this, PicassoPalette.greenLight, PathBuilder::buildColorfulVectorLambda189Lambda147)
                colorFill(this, PicassoPalette.coral, PathBuilder::buildColorfulVectorLambda189Lambda148)
                inkStroke(this, block = PathBuilder::buildColorfulVectorLambda189Lambda149)
            }
            PicassoIconKind.Cloud -> {
                colorFill(this, PicassoPalette.sky, PathBuilder::buildColorfulVectorLambda189Lambda150)
                colorFill(this, PicassoPalette.cream, PathBuilder::buildColorfulVectorLambda189Lambda151)
                inkStroke(this, block = PathBuilder::buildColorfulVectorLambda189Lambda152)
                facetLine(this, PathBuilder::buildColorfulVectorLambda189Lambda153)
            }
            PicassoIconKind.Backup -> {
                colorFill(this, PicassoPalette.cream, PathBuilder::buildColorfulVectorLambda189Lambda154)
                colorFill(this, PicassoPalette.green, PathBuilder::buildColorfulVectorLambda189Lambda155)
                colorFill(this, PicassoPalette.coral, PathBuilder::buildColorfulVectorLambda189Lambda156)
                // Lambda155 is a seven-point arrow with its tip at (12,7), Lambda156 one with its
                // tip at (12,17), and both lie inside the 5–19 square that Lambda157 outlines.
                inkStroke(this, block = PathBuilder::buildColorfulVectorLambda189Lambda157)
            }
            PicassoIconKind.Feedback -> {
                colorFill(this, PicassoPalette.sky, PathBuilder::buildColorfulVectorLambda189Lambda158)
                colorFill(this, PicassoPalette.cream, PathBuilder::speechBubbleTextLines)
                // The sky fill and speechBubbleOutline use the same seven points, so the outline
                // follows the bubble's edge, tail included.
                inkStroke(this, block = PathBuilder::speechBubbleOutline)
            }
            PicassoIconKind.About -> {
                colorFill(this, PicassoPalette.cream, PathBuilder::octagonFill)
                colorFill(this, PicassoPalette.green, PathBuilder::infoMarkFill)
                inkStroke(this, block = PathBuilder::octagonOutline)
            }
            PicassoIconKind.NewArrivals -> {
                colorFill(this, PicassoPalette.gold, PathBuilder::starFill)
                colorFill(this, PicassoPalette.goldDark, PathBuilder::starTopFacetFill)
                inkStroke(this, block = PathBuilder::starOutline)
            }
            PicassoIconKind.Pro -> {
                colorFill(this, PicassoPalette.gold, PathBuilder::gemFill)
                colorFill(this, PicassoPalette.goldDark, PathBuilder::gemUpperFacetFill)
                colorFill(this, PicassoPalette.cream, PathBuilder::gemInnerFacetFill)
                colorFill(this, PicassoPalette.coral, PathBuilder::gemCenterFill)
                inkStroke(this, block = PathBuilder::gemOutline)
            }
            PicassoIconKind.StitchSymbol -> {
                colorFill(this, PicassoPalette.cream, PathBuilder::boxFrontFill)
                colorFill(this, PicassoPalette.sage, PathBuilder::boxSideFill)
                colorFill(this, PicassoPalette.coral, PathBuilder::cornerTileFill)
                inkStroke(this, block = PathBuilder::boxOutline)
                facetLine(this, PathBuilder::boxFacetLines)
            }
            PicassoIconKind.StitchAlias -> {
                colorFill(this, PicassoPalette.gold, PathBuilder::tiltedCardFill)
                colorFill(this, PicassoPalette.goldDark, PathBuilder::tiltedCardEdgeFill)
                colorFill(this, PicassoPalette.cream, PathBuilder::tiltedCardInnerFill)
                colorFill(this, PicassoPalette.coral, PathBuilder::leftTabFill)
                inkStroke(this, block = PathBuilder::tiltedCardOutline)
                facetLine(this, PathBuilder::arrowLines)
            }
            PicassoIconKind.StitchSteps -> {
                colorFill(this, PicassoPalette.green, PathBuilder::topBarFill)
                colorFill(this, PicassoPalette.coral, PathBuilder::middleBarFill)
                colorFill(this, PicassoPalette.sky, PathBuilder::bottomBarFill)
                // These three take the PathBuilder as an ordinary parameter, not as a receiver, so
                // they are passed as plain function references instead of PathBuilder::
                // references.
                colorFill(this, PicassoPalette.cream, ::buildColorfulVectorColorFill)
                inkStroke(this, block = ::buildColorfulVectorInkStroke)
                facetLine(this, ::buildColorfulVectorFacetLine)
            }
        }
    }.build()

// Colour-fill and ink-stroke steps of the colourful vector icons; thickRing is called with its default width.
internal fun PathBuilder.colorfulShape2() = fillPoly(listOf(4f to 12f, 6f to 6f, 12f to 3f, 18f to 6f, 20f to 12f, 18f to 18f, 12f to 21f, 6f to 18f))
/**
 * This upper patch shares two vertices, (12,3) and (18,6), with the octagon in colorfulShape2, so
 * it lies flush with that outline.
 */
internal fun PathBuilder.colorfulShape3() = fillPoly(listOf(12f to 3f, 18f to 6f, 16f to 12f, 12f to 10f, 10f to 6f))
/**
 * This lower patch shares (6,18), (12,21) and (18,18) with the same octagon.
 */
internal fun PathBuilder.colorfulShape4() = fillPoly(listOf(6f to 18f, 12f to 21f, 18f to 18f, 14f to 16f, 8f to 16f))

internal fun PathBuilder.colorfulInk5() {
    // Uses the same eight points as colorfulShape2, so the ink ring traces the fill's edge; the
    // three 1.1-wide lines then run across the inside.
    thickRing(listOf(4f to 12f, 6f to 6f, 12f to 3f, 18f to 6f, 20f to 12f, 18f to 18f, 12f to 21f, 6f to 18f))
    thickLine(5f, 9f, 19f, 9f, 1.1f); thickLine(5f, 13f, 19f, 13f, 1.1f)
    thickLine(7f, 17f, 17f, 17f, 1.1f)
}
/**
 * Although it is a fill step, it draws a 1.85-wide line, which is still a filled quad.
 */
internal fun PathBuilder.colorfulShape6() = thickLine(7f, 19f, 3f, 22f, 1.85f)
internal fun PathBuilder.colorfulShape7() = fillPoly(listOf(2f to 5f, 11f to 3f, 11f to 21f, 2f to 19f))
internal fun PathBuilder.colorfulShape8() = fillPoly(listOf(12f to 3f, 22f to 5f, 22f to 19f, 12f to 21f))
/**
 * Narrow strip from x 11 to 13 that covers the seam between the two halves drawn by colorfulShape7
 * (ending at x 11) and colorfulShape8 (starting at x 12).
 */
internal fun PathBuilder.colorfulShape9() = fillPoly(listOf(11f to 3f, 13f to 3f, 13f to 21f, 11f to 21f))
/**
 * colorfulShape10 and colorfulShape11 split a 2×2 block of 3-unit squares in a checker pattern:
 * coral takes the top-left and bottom-right squares, gold the other two.
 */
internal fun PathBuilder.colorfulShape10() { fillPoly(listOf(14f to 7f, 17f to 7f, 17f to 10f, 14f to 10f)); fillPoly(listOf(18f to 11f, 21f to 11f, 21f to 14f, 18f to 14f)) }
internal fun PathBuilder.colorfulShape11() { fillPoly(listOf(18f to 7f, 21f to 7f, 21f to 10f, 18f to 10f)); fillPoly(listOf(14f to 11f, 17f to 11f, 17f to 14f, 14f to 14f)) }

internal fun PathBuilder.colorfulInk12() {
    // The rings reuse the corners of colorfulShape7 and colorfulShape8, so each half gets its own
    // outline.
    thickRing(listOf(2f to 5f, 11f to 3f, 11f to 21f, 2f to 19f))
    thickRing(listOf(12f to 3f, 22f to 5f, 22f to 19f, 12f to 21f))
    thickLine(4f, 8f, 9f, 8f, 1.1f); thickLine(4f, 12f, 9f, 12f, 1.1f)
}

internal fun PathBuilder.colorfulShape13() = fillPoly(listOf(8f to 6f, 16f to 6f, 18f to 10f, 16f to 21f, 8f to 21f, 6f to 10f))
/**
 * Right-hand band of colorfulShape13, sharing its edge from (16,6) through (18,10) to (16,21).
 */
internal fun PathBuilder.colorfulShape14() = fillPoly(listOf(16f to 6f, 18f to 10f, 16f to 21f, 14f to 18f, 14f to 8f))
internal fun PathBuilder.colorfulShape15() = fillPoly(listOf(9f to 6f, 15f to 6f, 14f to 9f, 10f to 9f))

internal fun PathBuilder.colorfulInk16() {
    fillPoly(listOf(3f to 9f, 7f to 8f, 7f to 14f, 3f to 15f))
    fillPoly(listOf(17f to 8f, 21f to 9f, 21f to 15f, 17f to 14f))
}

internal fun PathBuilder.colorfulInk17() {
    // Three outlines: the six-point body of colorfulShape13 and the two side quads that
    // colorfulInk16 fills.
    thickRing(listOf(8f to 6f, 16f to 6f, 18f to 10f, 16f to 21f, 8f to 21f, 6f to 10f))
    thickRing(listOf(3f to 9f, 7f to 8f, 7f to 14f, 3f to 15f))
    thickRing(listOf(17f to 8f, 21f to 9f, 21f to 15f, 17f to 14f))
    thickLine(10f, 12f, 14f, 12f, 1.1f); thickLine(10f, 16f, 14f, 16f, 1.1f)
}

/**
 * The crossing diagonals are 2.1 wide, wider than the 1.85 ink drawn over part of them later, so a
 * gold band about 0.125 units wide shows on each side of the ink.
 */
internal fun PathBuilder.colorfulShape18() { thickLine(5f, 4f, 14f, 14f, 2.1f); thickLine(19f, 4f, 10f, 14f, 2.1f) }
/**
 * Two 3-unit squares at the upper ends of the diagonals, spanning x 4–7 and 17–20 with y 3–6.
 */
internal fun PathBuilder.colorfulShape19() { fillPoly(listOf(4f to 3f, 7f to 3f, 7f to 6f, 4f to 6f)); fillPoly(listOf(17f to 3f, 20f to 3f, 20f to 6f, 17f to 6f)) }
internal fun PathBuilder.colorfulShape20() = fillPoly(listOf(5f to 16f, 10f to 16f, 10f to 21f, 5f to 21f))
internal fun PathBuilder.colorfulShape21() = fillPoly(listOf(14f to 16f, 19f to 16f, 19f to 21f, 14f to 21f))
internal fun PathBuilder.colorfulInk22() {
    thickLine(5f, 4f, 12f, 12f, 1.85f); thickLine(19f, 4f, 12f, 12f, 1.85f)
    thickRing(listOf(5f to 16f, 10f to 16f, 10f to 21f, 5f to 21f))
    thickRing(listOf(14f to 16f, 19f to 16f, 19f to 21f, 14f to 21f))
}
internal fun PathBuilder.colorfulShape23() = fillPoly(listOf(7f to 3f, 15f to 2f, 17f to 9f, 13f to 12f, 7f to 11f))
/**
 * Extends past colorfulShape23 to x = 18, sharing its points (15,2) and (13,12).
 */
internal fun PathBuilder.colorfulShape24() = fillPoly(listOf(15f to 2f, 18f to 4f, 18f to 10f, 13f to 12f))

// Drawing blocks for the colourful vector icons: colour fills, ink strokes and facet lines,
// built from polygons, thick lines and thick rings.

private fun PathBuilder.colorfulFill25() {
    fillPoly(listOf(4f to 14f, 20f to 13f, 18f to 22f, 6f to 22f))
}

private fun PathBuilder.colorfulFill26() {
    // Right half of colorfulFill25's quad: it keeps that quad's points (20,13) and (18,22) and
    // cuts it at x = 12.
    fillPoly(listOf(12f to 14f, 20f to 13f, 18f to 22f, 12f to 22f))
}

private fun PathBuilder.colorfulInk27() {
    // The first ring runs round the combined shape of colorfulShape23 and colorfulShape24, leaving
    // out the inner point (17,9), so the two fills read as one outlined shape.
    thickRing(listOf(7f to 3f, 15f to 2f, 18f to 4f, 18f to 10f, 13f to 12f, 7f to 11f))
    thickRing(listOf(4f to 14f, 20f to 13f, 18f to 22f, 6f to 22f))
    thickLine(9f, 6f, 11f, 7f, 1.1f)
    thickLine(14f, 6f, 16f, 7f, 1.1f)
}

private fun PathBuilder.colorfulFill28() {
    fillPoly(listOf(7f to 3f, 17f to 2f, 18f to 10f, 6f to 10f))
}

private fun PathBuilder.colorfulFill29() {
    // Right-side patch that shares the corner (17,2) and the point (18,10) with colorfulFill28's
    // quad.
    fillPoly(listOf(17f to 2f, 18f to 10f, 14f to 9f, 13f to 4f))
}

private fun PathBuilder.colorfulFill30() {
    // colorfulFill30 to colorfulFill32 are three 1.85-wide lines: one drops from (12,10) to
    // (12,15), and two branch from (12,12) down to (6,15) and (18,15).
    thickLine(12f, 10f, 12f, 15f, 1.85f)
}

private fun PathBuilder.colorfulFill31() {
    thickLine(12f, 12f, 6f, 15f, 1.85f)
}

private fun PathBuilder.colorfulFill32() {
    thickLine(12f, 12f, 18f, 15f, 1.85f)
}

private fun PathBuilder.colorfulFill33() {
    // colorfulFill33 and colorfulFill34 hang below the branch ends, starting at y = 15 where the
    // lines above finish.
    fillPoly(listOf(6f to 15f, 12f to 15f, 10f to 22f, 5f to 21f))
}

private fun PathBuilder.colorfulFill34() {
    fillPoly(listOf(12f to 15f, 18f to 15f, 16f to 22f, 11f to 22f))
}

private fun PathBuilder.colorfulInk35() {
    // Short vertical stub from y 1 to 3, sitting above the top edge of the ring drawn next.
    thickLine(12f, 1f, 12f, 3f, 1.85f)
    thickRing(listOf(7f to 3f, 17f to 2f, 18f to 10f, 6f to 10f))
}

private fun PathBuilder.colorfulFacet36() {
    // Two thin lines fan from (12,10) down to (5,21) and (19,21), a third runs across at y 11, and
    // a fourth runs from (17,2) to (14,9).
    thickLine(12f, 10f, 5f, 21f, 1.1f)
    thickLine(12f, 10f, 19f, 21f, 1.1f)
    thickLine(4f, 11f, 20f, 11f, 1.1f)
    thickLine(17f, 2f, 14f, 9f, 1.1f)
}

private fun PathBuilder.colorfulFill37() {
    fillPoly(listOf(4f to 4f, 20f to 5f, 21f to 20f, 3f to 19f))
}

private fun PathBuilder.colorfulFill38() {
    // Right half of colorfulFill37's quad, split at x = 12 and sharing its corners (20,5) and
    // (21,20).
    fillPoly(listOf(12f to 5f, 20f to 5f, 21f to 20f, 12f to 19f))
}

private fun PathBuilder.colorfulFill39() {
    // The top row is split into two lines with a gap from 11 to 13, where colorfulFacet41's
    // vertical at x = 12 falls.
    thickLine(6f, 8f, 11f, 8f, 1.85f)
    thickLine(13f, 8f, 18f, 8f, 1.85f)
    thickLine(6f, 13f, 18f, 13f, 1.85f)
    thickLine(6f, 18f, 18f, 18f, 1.85f)
}

private fun PathBuilder.colorfulInk40() {
    thickRing(listOf(4f to 4f, 20f to 5f, 21f to 20f, 3f to 19f))
    // Two short stubs at y = 12, from x 2 to 5 and from 19 to 22, reach out past the left and
    // right sides of the ring.
    thickLine(2f, 12f, 5f, 12f, 1.85f)
    thickLine(19f, 12f, 22f, 12f, 1.85f)
}

private fun PathBuilder.colorfulFacet41() {
    thickLine(12f, 5f, 12f, 19f, 1.1f)
}

private fun PathBuilder.colorfulFill42() {
    // The same segment that colorfulInk46 draws at 1.85 is drawn here at 2.2, so a sage band about
    // 0.175 units wide shows on each side of the ink.
    thickLine(5f, 20f, 18f, 5f, 2.2f)
}

private fun PathBuilder.colorfulFill43() {
    // Thin sliver along one side of that segment: it shares the endpoints (5,20) and (18,5) and
    // bows in through (16,7) and (7,18).
    fillPoly(listOf(5f to 20f, 18f to 5f, 16f to 7f, 7f to 18f))
}

private fun PathBuilder.colorfulFill44() {
    fillPoly(listOf(3f to 18f, 7f to 17f, 8f to 21f, 4f to 22f))
}

private fun PathBuilder.colorfulFill45() {
    // Small triangle just past the segment's upper end at (18,5).
    fillPoly(listOf(17f to 3f, 20f to 4f, 18f to 7f))
}

private fun PathBuilder.colorfulInk46() {
    thickLine(5f, 20f, 18f, 5f, 1.85f)
    thickRing(listOf(3f to 18f, 7f to 17f, 8f to 21f, 4f to 22f))
}

private fun PathBuilder.colorfulFill47() {
    fillPoly(listOf(4f to 8f, 20f to 7f, 20f to 17f, 4f to 18f))
}

private fun PathBuilder.colorfulFill48() {
    fillPoly(listOf(16f to 7f, 20f to 7f, 20f to 17f, 16f to 17f))
}

private fun PathBuilder.colorfulFill49() {
    // Repeats its first point at the end; close then adds only a zero-length edge, so the shape
    // matches the four-point list.
    fillPoly(listOf(4f to 8f, 8f to 5f, 20f to 4f, 20f to 7f, 4f to 8f))
}

private fun PathBuilder.colorfulFill50() {
    // colorfulFill50 and colorfulFill51 are 1.6-wide verticals at x 8 and 12 that rise from y 10
    // to above the quad's top edge, which lies near y 7–8.
    thickLine(8f, 10f, 8f, 3f, 1.6f)
}

private fun PathBuilder.colorfulFill51() {
    thickLine(12f, 10f, 12f, 2f, 1.6f)
}

private fun PathBuilder.colorfulInk52() {
    thickRing(listOf(4f to 8f, 20f to 7f, 20f to 17f, 4f to 18f))
    thickLine(6f, 12f, 18f, 11f, 1.1f)
    thickLine(6f, 15f, 18f, 14f, 1.1f)
}

private fun PathBuilder.colorfulFill53() {
    // Page quad with its top-right corner cut along the diagonal from (16,3) to (19,6).
    fillPoly(listOf(5f to 3f, 16f to 3f, 19f to 6f, 19f to 21f, 5f to 21f))
}

private fun PathBuilder.colorfulFill54() {
    // Fills the small triangle under that cut, using the same diagonal.
    fillPoly(listOf(16f to 3f, 19f to 6f, 16f to 6f))
}

private fun PathBuilder.colorfulFill55() {
    // colorfulFill55 to colorfulFill57 are three 3-wide bars on a shared base at y = 17, with
    // heights 5, 8 and 3, so their tops sit at y 12, 9 and 14.
    fillPoly(listOf(7f to 17f, 10f to 17f, 10f to 12f, 7f to 12f))
}

private fun PathBuilder.colorfulFill56() {
    fillPoly(listOf(11f to 17f, 14f to 17f, 14f to 9f, 11f to 9f))
}

private fun PathBuilder.colorfulFill57() {
    fillPoly(listOf(15f to 17f, 18f to 17f, 18f to 14f, 15f to 14f))
}

// Drawing steps for the colourful vector icons: each one traces ink strokes, filled
// polygons or thick lines onto a PathBuilder, on a 24-unit grid.

// Page outline with a clipped top-right corner and a heading line.
private fun PathBuilder.pageInk() {
    thickRing(listOf(5f to 3f, 16f to 3f, 19f to 6f, 19f to 21f, 5f to 21f))
    // Heading line from x 7 to 14 at y = 6, below the page's top edge and left of the cut corner.
    thickLine(7f, 6f, 14f, 6f, 1.1f)
}

// Full-height vertical stripe at x with width w.
private fun PathBuilder.stripeFill(x: Float, w: Float) {
    // Runs from y 3 to 21. Example: x = 9 and w = 2 give a rectangle spanning x 8 to 10.
    thickLine(x, 3f, x, 21f, w)
}

private fun PathBuilder.diagonalFacet() {
    // Rises 2 units over 18, from (3,8) to (21,10).
    thickLine(3f, 8f, 21f, 10f, 1.1f)
}

private fun PathBuilder.sheetFill() {
    fillPoly(listOf(3f to 3f, 21f to 4f, 21f to 21f, 3f to 20f))
}

private fun PathBuilder.cornerSquareFill() {
    fillPoly(listOf(3f to 3f, 9f to 3f, 9f to 9f, 3f to 9f))
}

private fun PathBuilder.crossStrokeFill() {
    // crossStrokeFill and crossBackStrokeFill each draw one diagonal of the square from 10 to 14,
    // together forming an X centred on (12,12).
    thickLine(10f, 10f, 14f, 14f, 1.85f)
}

private fun PathBuilder.crossBackStrokeFill() {
    thickLine(14f, 10f, 10f, 14f, 1.85f)
}

private fun PathBuilder.sheetInk() {
    // Same four corners as sheetFill, so the outline follows the cream sheet.
    thickRing(listOf(3f to 3f, 21f to 4f, 21f to 21f, 3f to 20f))
}

// Two horizontal and two vertical lines splitting the tile into a 3x3 grid.
private fun PathBuilder.gridFacet() {
    thickLine(3f, 9f, 21f, 9f, 1.1f)
    thickLine(3f, 15f, 21f, 15f, 1.1f)
    thickLine(9f, 3f, 9f, 21f, 1.1f)
    thickLine(15f, 3f, 15f, 21f, 1.1f)
}

private fun PathBuilder.cardFill() {
    // Card corners are set off by half units; cardInk lists the same four points so that the
    // outline stays on the fill.
    fillPoly(listOf(4f to 5f, 20f to 4.5f, 20.5f to 19.5f, 3.5f to 20f))
}

private fun PathBuilder.textLinesFill() {
    // Three 2.2-wide lines at y 9, 13 and 17, ending at x 17, 14 and 16.
    thickLine(7f, 9f, 17f, 9f, 2.2f)
    thickLine(7f, 13f, 14f, 13f, 2.2f)
    thickLine(7f, 17f, 16f, 17f, 2.2f)
}

private fun PathBuilder.plusFill() {
    // Plus centred on (16,9) with arms 4 long, sitting over the right end of the top text line.
    thickLine(16f, 7f, 16f, 11f, 2f)
    thickLine(14f, 9f, 18f, 9f, 2f)
}

private fun PathBuilder.cardInk() {
    thickRing(listOf(4f to 5f, 20f to 4.5f, 20.5f to 19.5f, 3.5f to 20f))
}

// Slightly skewed small tile with its top-left corner at (x, y).
private fun PathBuilder.tileFill(x: Float, y: Float) {
    // Top edge drops 0.5 and the right edge leans in 0.5. Example: x = y = 3 gives (3,3),
    // (8.5,3.5), (8,8.5) and (3,8).
    fillPoly(listOf(x to y, x + 5.5f to 0.5f + y, x + 5f to 5.5f + y, x to 5f + y))
}

// Outlines of a 3x3 grid of tiles, crossed by one diagonal.
private fun PathBuilder.tileGridInk() {
    for (row in 0 until 3) {
        for (col in 0 until 3) {
            val x = col * 6.5f + 3f
            val y = row * 6.5f + 3f
            // Same corner formula as tileFill, so each 1.1-wide ring outlines exactly one coloured
            // cell.
            thickRing(listOf(x to y, x + 5.5f to 0.5f + y, x + 5f to 5.5f + y, x to 5f + y), 1.1f)
        }
    }
    // Diagonal from (3,3) to (21,21) crossing the cells on the main diagonal.
    thickLine(3f, 3f, 21f, 21f, 1.1f)
}

private fun PathBuilder.chevronSheetFill() {
    fillPoly(listOf(3f to 3f, 21f to 4f, 21f to 21f, 3f to 20f))
}

private fun PathBuilder.chevronTopLeftFill() {
    // Each chevron step draws two 1.8-wide lines that meet at their lower end, forming a V;
    // chevronSheetInk redraws the same six lines at 1.1, leaving a coloured band around each ink
    // line.
    thickLine(5f, 6f, 9f, 12f, 1.8f)
    thickLine(13f, 6f, 9f, 12f, 1.8f)
}

private fun PathBuilder.chevronTopRightFill() {
    thickLine(11f, 8f, 15f, 14f, 1.8f)
    thickLine(19f, 8f, 15f, 14f, 1.8f)
}

private fun PathBuilder.chevronBottomFill() {
    thickLine(5f, 13f, 9f, 19f, 1.8f)
    thickLine(13f, 13f, 9f, 19f, 1.8f)
}

private fun PathBuilder.chevronSheetInk() {
    thickRing(listOf(3f to 3f, 21f to 4f, 21f to 21f, 3f to 20f))
    thickLine(5f, 6f, 9f, 12f, 1.1f)
    thickLine(13f, 6f, 9f, 12f, 1.1f)
    thickLine(11f, 8f, 15f, 14f, 1.1f)
    thickLine(19f, 8f, 15f, 14f, 1.1f)
    thickLine(5f, 13f, 9f, 19f, 1.1f)
    thickLine(13f, 13f, 9f, 19f, 1.1f)
}

// Four pinwheel blades meeting at the centre (12, 12).
private fun PathBuilder.pinwheelTopFill() {
    // Every blade includes the centre point (12,12), so the four blades meet there, and
    // centerSquareFill then covers the meeting point.
    fillPoly(listOf(9f to 3f, 15f to 3f, 17f to 9f, 12f to 12f, 7f to 9f))
}

private fun PathBuilder.pinwheelRightFill() {
    fillPoly(listOf(15f to 7f, 21f to 9f, 21f to 15f, 15f to 17f, 12f to 12f))
}

private fun PathBuilder.pinwheelBottomFill() {
    fillPoly(listOf(15f to 15f, 17f to 21f, 9f to 21f, 7f to 15f, 12f to 12f))
}

private fun PathBuilder.pinwheelLeftFill() {
    fillPoly(listOf(3f to 9f, 9f to 7f, 12f to 12f, 7f to 17f, 3f to 15f))
}

private fun PathBuilder.centerSquareFill() {
    fillPoly(listOf(10f to 10f, 14f to 10f, 14f to 14f, 10f to 14f))
}

// Octagon outline around a small centre square.
private fun PathBuilder.octagonInk() {
    // Eight corners with 6-unit diagonal cuts, framing the blades that reach x and y 3 to 21.
    thickRing(listOf(9f to 3f, 15f to 3f, 21f to 9f, 21f to 15f, 15f to 21f, 9f to 21f, 3f to 15f, 3f to 9f))
    // Inner ring on the same corners as centerSquareFill.
    thickRing(listOf(10f to 10f, 14f to 10f, 14f to 14f, 10f to 14f))
}

private fun PathBuilder.skeinFill() {
    // Eight-point shape spanning x 2–14 and y 4–19.
    fillPoly(listOf(2f to 13f, 4f to 7f, 8f to 4f, 12f to 5f, 14f to 10f, 13f to 16f, 9f to 19f, 4f to 17f))
}

private fun PathBuilder.skeinHighlightFill() {
    // Upper patch sharing the corners (8,4), (12,5) and (14,10) with skeinFill.
    fillPoly(listOf(8f to 4f, 12f to 5f, 14f to 10f, 11f to 12f, 7f to 9f))
}

private fun PathBuilder.skeinShadowFill() {
    // Lower patch sharing (4,17), (9,19) and (13,16) with skeinFill.
    fillPoly(listOf(4f to 17f, 9f to 19f, 13f to 16f, 11f to 18f, 6f to 18f))
}

// Skein outline with three wound strands across it.
private fun PathBuilder.skeinInk() {
    // Same eight points as skeinFill, followed by three thin strands that each slope up by 1
    // across the shape.
    thickRing(listOf(2f to 13f, 4f to 7f, 8f to 4f, 12f to 5f, 14f to 10f, 13f to 16f, 9f to 19f, 4f to 17f))
    thickLine(3f, 10f, 13f, 9f, 1.1f)
    thickLine(3f, 14f, 12f, 13f, 1.1f)
    thickLine(5f, 17f, 11f, 16f, 1.1f)
}

private fun PathBuilder.yarnTailFill() {
    // Short 1.85-wide line from (5,18) down to (2,21), leaving the lower left of the skein.
    thickLine(5f, 18f, 2f, 21f, 1.85f)
}

// Builder steps for the colourful vector icon: thick lines, filled polygons and thick rings.
private fun PathBuilder.l90() {
    thickLine(10f, 3f, 16f, 20f, 1.8f)
    thickLine(17f, 4f, 8f, 20f, 1.8f)
}

private fun PathBuilder.l91() {
    // Two small quads at the upper ends of l90's crossing lines; the second is turned slightly.
    fillPoly(listOf(9f to 2f, 12f to 2f, 12f to 5f, 9f to 5f))
    fillPoly(listOf(16f to 2f, 19f to 3f, 18f to 6f, 15f to 5f))
}

private fun PathBuilder.l92() {
    // Right-side quad spanning about x 14–22 and y 8–21.
    fillPoly(listOf(15f to 9f, 21f to 8f, 22f to 20f, 14f to 21f))
}

private fun PathBuilder.l93() {
    // Right band of l92's quad, sharing its edge from (21,8) to (22,20).
    fillPoly(listOf(21f to 8f, 22f to 20f, 19f to 19f, 18f to 9f))
}

private fun PathBuilder.l94() {
    // Cap quad above l92's quad, sharing its edge from (15,9) to (21,8).
    fillPoly(listOf(15f to 9f, 17f to 6f, 22f to 5f, 21f to 8f))
}

private fun PathBuilder.l95() {
    // Two rings reuse the corners of l92 and l94, so the body and the cap are outlined separately.
    thickRing(listOf(15f to 9f, 21f to 8f, 22f to 20f, 14f to 21f))
    thickRing(listOf(15f to 9f, 17f to 6f, 22f to 5f, 21f to 8f))
}

private fun PathBuilder.l96() {
    // Three thin lines stepping down over the right quad, each rising 1 unit over 5.
    thickLine(16f, 12f, 21f, 11f, 1.1f)
    thickLine(15.5f, 15f, 20.5f, 14f, 1.1f)
    thickLine(15f, 18f, 20f, 17f, 1.1f)
}

private fun PathBuilder.l97() {
    // Diagonal band from (4,16) to (19,9), four corners with no cut ends.
    fillPoly(listOf(4f to 16f, 15f to 5f, 19f to 9f, 8f to 20f))
}

private fun PathBuilder.l98() {
    // Sliver at the band's upper end, sharing its corners (15,5) and (19,9).
    fillPoly(listOf(15f to 5f, 19f to 9f, 17f to 7f, 13f to 7f))
}

private fun PathBuilder.l99() {
    // Small quad just past the band's lower-left end.
    fillPoly(listOf(3f to 19f, 8f to 20f, 7f to 22f, 2f to 21f))
}

private fun PathBuilder.l100() {
    thickRing(listOf(4f to 16f, 15f to 5f, 19f to 9f, 8f to 20f))
}

private fun PathBuilder.l101() {
    // Lies exactly on the band's edge from (19,9) to (8,20), which l100 already draws at STROKE
    // width.
    thickLine(8f, 20f, 19f, 9f, 1.1f)
}

private fun PathBuilder.l102() {
    fillPoly(listOf(10f to 3f, 14f to 3f, 14f to 7f, 10f to 7f))
}

private fun PathBuilder.l103() {
    fillPoly(listOf(4f to 17f, 8f to 17f, 8f to 21f, 4f to 21f))
}

private fun PathBuilder.l104() {
    fillPoly(listOf(16f to 17f, 20f to 17f, 20f to 21f, 16f to 21f))
}

private fun PathBuilder.l105() {
    thickLine(12f, 7f, 6f, 17f, 1.85f)
    thickLine(12f, 7f, 18f, 17f, 1.85f)
}

private fun PathBuilder.l106() {
    fillPoly(listOf(5f to 5f, 19f to 4f, 20f to 19f, 4f to 20f))
}

private fun PathBuilder.l107() {
    // Plus with arms 10 long and 2.4 wide, centred on (12,12).
    thickLine(12f, 7f, 12f, 17f, 2.4f)
    thickLine(7f, 12f, 17f, 12f, 2.4f)
}

private fun PathBuilder.l108() {
    thickRing(listOf(5f to 5f, 19f to 4f, 20f to 19f, 4f to 20f))
}

private fun PathBuilder.l109() {
    // Slightly turned quad spanning about x 6–17 and y 5–16.
    fillPoly(listOf(6f to 6f, 16f to 5f, 17f to 15f, 7f to 16f))
}

private fun PathBuilder.l110() {
    // Upper band of l109's quad, sharing its top edge from (6,6) to (16,5).
    fillPoly(listOf(6f to 6f, 16f to 5f, 14f to 8f, 8f to 9f))
}

private fun PathBuilder.l111() {
    thickLine(15f, 15f, 21f, 21f, 1.85f)
}

private fun PathBuilder.l112() {
    thickRing(listOf(6f to 6f, 16f to 5f, 17f to 15f, 7f to 16f))
}

private fun PathBuilder.l113() {
    thickLine(9f, 9f, 13f, 13f, 1.1f)
}

private fun PathBuilder.l114() {
    // 6-unit square centred on (12,12).
    fillPoly(listOf(9f to 9f, 15f to 9f, 15f to 15f, 9f to 15f))
}

private fun PathBuilder.l115() {
    // Trapezoid along the square's top edge, narrowing to 11–13 at y = 11.
    fillPoly(listOf(9f to 9f, 15f to 9f, 13f to 11f, 11f to 11f))
}

private fun PathBuilder.l116() {
    // l116 to l119 are four 1.85-wide rays, each 4 long, on the axes through (12,12), starting 3
    // units out from the square's edges.
    thickLine(12f, 2f, 12f, 6f, 1.85f)
}

private fun PathBuilder.l117() {
    thickLine(12f, 18f, 12f, 22f, 1.85f)
}

private fun PathBuilder.l118() {
    thickLine(2f, 12f, 6f, 12f, 1.85f)
}

private fun PathBuilder.l119() {
    thickLine(18f, 12f, 22f, 12f, 1.85f)
}

private fun PathBuilder.l120() {
    // Four short thin diagonals, one in each corner, all sloping the same way.
    thickLine(4f, 4f, 8f, 8f, 1.1f)
    thickLine(16f, 4f, 20f, 8f, 1.1f)
    thickLine(4f, 16f, 8f, 20f, 1.1f)
    thickLine(16f, 16f, 20f, 20f, 1.1f)
}

private fun PathBuilder.l121() {
    // Two L-shaped corner marks on the left side, at top and bottom, 2.2 wide with each arm 7
    // long.
    thickLine(3f, 3f, 3f, 10f, 2.2f)
    thickLine(3f, 3f, 10f, 3f, 2.2f)
    thickLine(3f, 21f, 3f, 14f, 2.2f)
    thickLine(3f, 21f, 10f, 21f, 2.2f)
}

private fun PathBuilder.l122() {
    // The matching L-shaped marks on the right side, in the same 2.2 width.
    thickLine(21f, 3f, 14f, 3f, 2.2f)
    thickLine(21f, 3f, 21f, 10f, 2.2f)
    thickLine(21f, 21f, 14f, 21f, 2.2f)
    thickLine(21f, 21f, 21f, 14f, 2.2f)
}

private fun PathBuilder.l123() {
    // Horizontal line from x 6 to 18 across the centre at y = 12.
    thickLine(6f, 12f, 18f, 12f, 1.6f)
}

private fun PathBuilder.l124() {
    thickLine(8f, 8f, 8f, 16f, 0.9f)
    thickLine(11f, 8f, 11f, 16f, 0.9f)
    thickLine(14f, 8f, 14f, 16f, 0.9f)
}

private fun PathBuilder.l125() {
    // l125 and l126 are parallel 1.7-wide lines, each rising 16 units over 6, offset by 4 units in
    // x.
    thickLine(4f, 20f, 10f, 4f, 1.7f)
}

private fun PathBuilder.l126() {
    thickLine(8f, 21f, 14f, 5f, 1.7f)
}

// Path builders used by buildColorfulVector: each one adds lines, rings or
// filled polygons to the receiving PathBuilder.

private fun PathBuilder.buildColorfulVectorLambda189Lambda127() {
    // A third line parallel to l125 and l126, offset a further 4 units to the right.
    thickLine(12f, 20f, 18f, 4f, w = 1.7f)
}

private fun PathBuilder.buildColorfulVectorLambda189Lambda128() {
    // Thinner line at 1.2 that crosses the three parallels, rising 4 over 10.
    thickLine(6f, 14f, 16f, 10f, w = 1.2f)
}

private fun PathBuilder.buildColorfulVectorLambda189Lambda129() {
    // Base line at y = 18 from x 4 to 20.
    thickLine(4f, 18f, 20f, 18f, w = 1.85f)
}

private fun PathBuilder.buildColorfulVectorLambda189Lambda130() {
    // Narrow triangle with its tip at (12,18), resting on the base line and 2 wide at the top.
    fillPoly(
        listOf(
            11f to 6f,  13f to 6f, 12f to 18f
        )
    )
}

private fun PathBuilder.buildColorfulVectorLambda189Lambda131() {
    // Lambda131 and Lambda132 are small triangles hanging under the base line, centred at x 7 and
    // 17.
    fillPoly(
        listOf(5f to 18f, 9f to 18f, 7f to 21f))
}

private fun PathBuilder.buildColorfulVectorLambda189Lambda132() {
    fillPoly(
        listOf(15f to 18f, 19f to 18f, 17f to 21f))
}

private fun PathBuilder.buildColorfulVectorLambda189Lambda133() {
    thickLine(12f, 6f, 12f, 18f, w = 1.85f)
}

private fun PathBuilder.buildColorfulVectorLambda189Lambda134() {
    // Tall quad narrowing slightly downwards, spanning y 3 to 21.
    fillPoly(
        listOf(8f to 4f, 16f to 3f, 15f to 20f, 9f to 21f))
}

private fun PathBuilder.buildColorfulVectorLambda189Lambda135() {
    // Top band sharing the quad's upper edge from (8,4) to (16,3).
    fillPoly(listOf(8f to 4f, 16f to 3f, 14f to 9f, 10f to 10f))
}

private fun PathBuilder.buildColorfulVectorLambda189Lambda136() {
    thickRing(listOf(8f to 4f, 16f to 3f, 15f to 20f, 9f to 21f))
}

private fun PathBuilder.buildColorfulVectorLambda189Lambda137() {
    // Three thin lines across the quad at 4-unit steps, each rising 1 over 6.
    thickLine(9f, 8f,  15f, 7f,  w = 1.1f)
    thickLine(9f, 12f, 15f, 11f, w = 1.1f)
    thickLine(9f, 16f, 15f, 15f, w = 1.1f)
}

private fun PathBuilder.buildColorfulVectorLambda189Lambda138() {
    // Turned quad spanning about x 6–18 and y 3–20.
    fillPoly(
        listOf(8f to 3f, 18f to 5f, 16f to 20f, 6f to 18f))
}

private fun PathBuilder.buildColorfulVectorLambda189Lambda139() {
    // Small 2 by 3 square at the top, from x 10 to 12 and y 3 to 6.
    fillPoly(
        listOf(10f to 3f,12f to 3f, 12f to 6f, 10f to 6f)
    )
}

private fun PathBuilder.buildColorfulVectorLambda189Lambda140() {
    // Band in the middle of the quad; its top edge runs from (9,9) to (15,10).
    fillPoly(listOf(9f to 9f, 15f to 10f, 14f to 14f, 8f to 13f))
}

private fun PathBuilder.buildColorfulVectorLambda189Lambda141() {
    thickRing(listOf(8f to 3f, 18f to 5f, 16f to 20f, 6f to 18f))
    // The thin line repeats the band's top edge from (9,9) to (15,10).
    thickLine(9f, 9f, 15f, 10f, w=1.1f)
}

private fun PathBuilder.buildColorfulVectorLambda189Lambda142() {
    // Frame spanning x 4–20 and y 5–20.
    fillPoly(listOf(4f to 6f, 20f to 5f, 20f to 19f, 4f to 20f))
}

private fun PathBuilder.buildColorfulVectorLambda189Lambda143() {
    // Lower quad whose top edge runs from (6,14) to (18,13).
    fillPoly(
        listOf(6f to 14f, 18f to 13f, 14f to 18f, 8f to 18f)
    )
}

private fun PathBuilder.buildColorfulVectorLambda189Lambda144() {
    // 3-unit square near the top right, from x 15 to 18 and y 8 to 11.
    fillPoly(
        listOf(15f to 8f, 18f to 8f, 18f to 11f, 15f to 11f)
    )
}

private fun PathBuilder.buildColorfulVectorLambda189Lambda145() {
    thickRing(
        listOf(4f to 6f, 20f to 5f, 20f to 19f, 4f to 20f))
}

private fun PathBuilder.buildColorfulVectorLambda189Lambda146() {
    thickLine(6f, 14f, 18f, 13f, w = 1.1f)
}

private fun PathBuilder.buildColorfulVectorLambda189Lambda147() {
    // Left quad, spanning about x 3–11 and y 7–14.
    fillPoly(
        listOf(3f to 13f, 6f to 7f, 11f to 8f, 9f to 14f)
    )
}

private fun PathBuilder.buildColorfulVectorLambda189Lambda148() {
    // Right quad, spanning about x 13–21 and y 7–17.
    fillPoly(listOf(13f to 12f, 17f to 7f, 21f to 11f, 16f to 17f))
}

private fun PathBuilder.buildColorfulVectorLambda189Lambda149() {
    // Two rings on the same corners as the two quads above, one ring per quad.
    thickRing(listOf(3f to 13f, 6f to 7f, 11f to 8f, 9f to 14f))
    thickRing(listOf(13f to 12f, 17f to 7f, 21f to 11f, 16f to 17f))
}

private fun PathBuilder.buildColorfulVectorLambda189Lambda150() {
    // Nine points that climb from (4,13) to a peak between (12,5) and (16,5), then run down the
    // right side to a flat base from (21,15) to (4,16).
    fillPoly(
        listOf(
            4f to 13f, 6f to 9f, 10f to 8f, 12f to 5f,
            16f to 5f, 19f to 8f, 21f  to 10f, 21f to 15f, 4f to 16f,
        )
    )
}

private fun PathBuilder.buildColorfulVectorLambda189Lambda151() {
    // Patch under the peak, sharing its top edge from (12,5) to (16,5).
    fillPoly(listOf(12f to 5f, 16f to 5f, 18f to 9f, 12f to 9f))
}

private fun PathBuilder.buildColorfulVectorLambda189Lambda152() {
    thickRing(
        listOf(
            4f to 13f, 6f to 9f, 10f to 8f, 12f to 5f,
            16f to 5f, 19f to 8f, 21f to 10f, 21f to 15f, 4f to 16f,
        )
    )
}

private fun PathBuilder.buildColorfulVectorLambda189Lambda153() {
    // Thin horizontal line across the inside at y = 12.
    thickLine(8f, 12f, 18f, 12f, w = 1.1f)
}

private fun PathBuilder.buildColorfulVectorLambda189Lambda154() {
    // 14-unit square from 5 to 19.
    fillPoly(listOf(5f to 5f, 19f to 5f, 19f to 19f, 5f to 19f))
}

private fun PathBuilder.buildColorfulVectorLambda189Lambda155() {
    // Arrow body 2 wide from x 11 to 13, with wings reaching out to x 8 and 16 at y = 11.
    fillPoly(
        listOf(
            12f to 7f, 16f to 11f, 13f to 11f, 13f to 14f, 11f to 14f,
            11f to 11f, 8f to 11f,
        )
    )
}

private fun PathBuilder.buildColorfulVectorLambda189Lambda156() {
    // Arrow with the same proportions, its tip at the bottom; the trailing comma only ends the
    // list.
    fillPoly(listOf(12f to 17f, 8f to 13f, 11f to 13f, 11f to 10f, 13f to 10f, 13f to 13f, 16f to 13f,))
}

private fun PathBuilder.buildColorfulVectorLambda189Lambda157() {
    thickRing(listOf(5f to 5f, 19f to 5f, 19f to 19f, 5f to 19f))
}

private fun PathBuilder.buildColorfulVectorLambda189Lambda158() {
    // Box from y 4–5 down to y 15, with a tail running from (10,15) down to (6,20) and back up to
    // (7,15).
    fillPoly(
        listOf(
            3f to 5f, 21f to 4f, 21f to 15f, 10f to 15f, 6f to 20f, 7f to 15f, 3f to 15f,
        )
    )
}

// Path bodies for the colour-fill, ink-stroke and facet-line layers of the colourful vector icons.
// Members used here but declared elsewhere in the file:
//   private fun PathBuilder.thickLine(x1: Float, y1: Float, x2: Float, y2: Float, w: Float)
//   private fun PathBuilder.thickRing(points: List<Pair<Float, Float>>, w: Float = ...)
//   private fun PathBuilder.fillPoly(points: List<Pair<Float, Float>>)

private fun PathBuilder.speechBubbleTextLines() {
    // Two 1.5-wide lines inside the bubble at y 8 and 11, ending at x 17 and 14.
    thickLine(7f, 8f, 17f, 8f, 1.5f)
    thickLine(7f, 11f, 14f, 11f, 1.5f)
}

private fun PathBuilder.speechBubbleOutline() {
    thickRing(
        listOf(
            3f to 5f, 21f to 4f, 21f to 15f, 10f to 15f, 6f to 20f, 7f to 15f, 3f to 15f
        )
    )
}

private fun PathBuilder.octagonFill() {
    // Same eight points as colorfulShape2 and octagonOutline, so fill and outline match.
    fillPoly(
        listOf(
            4f to 12f, 6f to 6f, 12f to 3f, 18f to 6f, 20f to 12f, 18f to 18f, 12f to 21f, 6f to 18f
        )
    )
}

private fun PathBuilder.infoMarkFill() {
    // dot above a vertical bar
    fillPoly(listOf(11f to 6f, 13f to 6f, 13f to 8f, 11f to 8f))
    // Vertical bar 2 wide from y 10 to 17, below the 2-unit dot drawn above it.
    fillPoly(listOf(11f to 10f, 13f to 10f, 13f to 17f, 11f to 17f))
}

private fun PathBuilder.octagonOutline() {
    thickRing(
        listOf(
            4f to 12f, 6f to 6f, 12f to 3f, 18f to 6f, 20f to 12f, 18f to 18f, 12f to 21f, 6f to 18f
        )
    )
}

private fun PathBuilder.starFill() {
    // Ten points that alternate between outer tips and inner corners, starting at the top tip
    // (12,2).
    fillPoly(
        listOf(
            12f to 2f, 14f to 9f, 21f to 9f, 15f to 13f, 17f to 21f,
            12f to 16f, 7f to 21f, 9f to 13f, 3f to 9f, 10f to 9f
        )
    )
}

private fun PathBuilder.starTopFacetFill() {
    // Top ray of the star, from its tip (12,2) down to (12,11), between the inner corners (10,9)
    // and (14,9).
    fillPoly(listOf(12f to 2f, 14f to 9f, 12f to 11f, 10f to 9f))
}

private fun PathBuilder.starOutline() {
    thickRing(
        listOf(
            12f to 2f, 14f to 9f, 21f to 9f, 15f to 13f, 17f to 21f,
            12f to 16f, 7f to 21f, 9f to 13f, 3f to 9f, 10f to 9f
        )
    )
}

private fun PathBuilder.gemFill() {
    // Five-point shape from the top point (12,2) out to x 3 and 21 at y = 8, then down to a flat
    // base at y = 20.
    fillPoly(listOf(12f to 2f, 21f to 8f, 18f to 20f, 6f to 20f, 3f to 8f))
}

private fun PathBuilder.gemUpperFacetFill() {
    // Upper-right facet sharing the edge from (12,2) to (21,8) with gemFill.
    fillPoly(listOf(12f to 2f, 21f to 8f, 16f to 10f, 12f to 6f))
}

private fun PathBuilder.gemInnerFacetFill() {
    // Inner quad between y 10 and 16, narrowing by 1 on each side at the bottom.
    fillPoly(listOf(8f to 10f, 16f to 10f, 15f to 16f, 9f to 16f))
}

private fun PathBuilder.gemCenterFill() {
    // 2-unit square at (11–13, 7–9), above the inner quad.
    fillPoly(listOf(11f to 7f, 13f to 7f, 13f to 9f, 11f to 9f))
}

private fun PathBuilder.gemOutline() {
    thickRing(listOf(12f to 2f, 21f to 8f, 18f to 20f, 6f to 20f, 3f to 8f))
    // The second ring reuses gemInnerFacetFill's corners.
    thickRing(listOf(8f to 10f, 16f to 10f, 15f to 16f, 9f to 16f))
}

private fun PathBuilder.boxFrontFill() {
    // Front face of the box, spanning x 4–17 and y 3–18.
    fillPoly(listOf(4f to 4f, 16f to 3f, 17f to 17f, 5f to 18f))
}

private fun PathBuilder.boxSideFill() {
    // Side face sharing the front's edge from (16,3) to (17,17).
    fillPoly(listOf(16f to 3f, 20f to 5f, 21f to 15f, 17f to 17f))
}

private fun PathBuilder.cornerTileFill() {
    // Tile overlapping the box's lower-right corner, spanning about x 14–22 and y 13–22.
    fillPoly(listOf(14f to 14f, 21f to 13f, 22f to 21f, 15f to 22f))
}

private fun PathBuilder.boxOutline() {
    thickRing(listOf(4f to 4f, 16f to 3f, 17f to 17f, 5f to 18f))
    // The second ring is a smaller skewed square inside the front face, drawn at 1.1.
    thickRing(listOf(7f to 7f, 13f to 6.5f, 13.5f to 13.5f, 7.5f to 14f), 1.1f)
}

private fun PathBuilder.boxFacetLines() {
    // The first line repeats the shared edge between front and side faces; the second crosses the
    // inner square at about y 10.
    thickLine(16f, 3f, 17f, 17f, 1.1f)
    thickLine(6f, 10f, 14f, 9.5f, 1.1f)
}

private fun PathBuilder.tiltedCardFill() {
    // Turned card spanning about x 3–21 and y 4–20.
    fillPoly(listOf(3f to 7f, 18f to 4f, 21f to 17f, 5f to 20f))
}

private fun PathBuilder.tiltedCardEdgeFill() {
    // Right edge band, sharing the card's edge from (18,4) to (21,17).
    fillPoly(listOf(18f to 4f, 21f to 17f, 17f to 16f, 15f to 6f))
}

private fun PathBuilder.tiltedCardInnerFill() {
    // Inner panel spanning about x 7–15 and y 7–17.
    fillPoly(listOf(7f to 8f, 14f to 7f, 15f to 16f, 8f to 17f))
}

private fun PathBuilder.leftTabFill() {
    // Small tab sticking out past the card's left edge, from x 2 to 5.
    fillPoly(listOf(2f to 10f, 5f to 9f, 5f to 14f, 2f to 15f))
}

private fun PathBuilder.tiltedCardOutline() {
    thickRing(listOf(3f to 7f, 18f to 4f, 21f to 17f, 5f to 20f))
    thickRing(listOf(7f to 8f, 14f to 7f, 15f to 16f, 8f to 17f))
}

private fun PathBuilder.arrowLines() {
    // Vertical line at x = 11 crossed by a left-pointing V with its tip at (9,12).
    thickLine(11f, 9f, 11f, 15f, 1.1f)
    thickLine(9f, 12f, 13f, 10f, 1.1f)
    thickLine(9f, 12f, 13f, 14f, 1.1f)
}

private fun PathBuilder.topBarFill() {
    // topBarFill, middleBarFill and bottomBarFill are three stacked quads about 5 high, each
    // tilting up by 1 unit across; the middle one is shifted right, spanning x 5 to 21.
    fillPoly(listOf(3f to 4f, 20f to 3f, 20f to 8f, 3f to 9f))
}

private fun PathBuilder.middleBarFill() {
    fillPoly(listOf(5f to 10f, 21f to 9f, 21f to 14f, 5f to 15f))
}

private fun PathBuilder.bottomBarFill() {
    fillPoly(listOf(4f to 16f, 19f to 15f, 19f to 20f, 4f to 21f))
}

internal fun buildColorfulVectorColorFill(colorFill: PathBuilder) {
    // Three small squares, about 3 units each, at the left ends of the three bars, spanning x 4–7,
    // 6–9 and 5–8.
    colorFill.fillPoly(listOf(4f to 5f, 7f to 4.5f, 7f to 7.5f, 4f to 8f))
    colorFill.fillPoly(listOf(6f to 11f, 9f to 10.5f, 9f to 13.5f, 6f to 14f))
    colorFill.fillPoly(listOf(5f to 17f, 8f to 16.5f, 8f to 19.5f, 5f to 20f))
}

internal fun buildColorfulVectorInkStroke(inkStroke: PathBuilder) {
    // Each ring uses the same corners as topBarFill, middleBarFill and bottomBarFill in turn.
    inkStroke.thickRing(listOf(3f to 4f, 20f to 3f, 20f to 8f, 3f to 9f))
    inkStroke.thickRing(listOf(5f to 10f, 21f to 9f, 21f to 14f, 5f to 15f))
    inkStroke.thickRing(listOf(4f to 16f, 19f to 15f, 19f to 20f, 4f to 21f))
}

internal fun buildColorfulVectorFacetLine(facetLine: PathBuilder) {
    // Each line starts just right of a small square and runs across its bar, sloping up by 0.5.
    facetLine.thickLine(9f, 5.5f, 18f, 5f, 1.1f)
    facetLine.thickLine(11f, 11.5f, 19f, 11f, 1.1f)
    facetLine.thickLine(10f, 17.5f, 17f, 17f, 1.1f)
}

// Builds each icon vector once and caches it by a versioned key.
fun picassoIconVector(kind: PicassoIconKind): ImageVector {
    // One entry per enum name: for Yarn the key is "v8_Yarn".
    val key = "v8_" + kind.name
    val cache = colorfulCache
    var o = cache[key]
    // On a miss the vector is built in full; on a hit the stored instance is returned without
    // rebuilding.
    if (o == null) {
        o = buildColorfulVector(kind)
        // Storing the vector means that every later call for this kind returns the same instance
        // until the map is cleared.
        cache[key] = o
    }
    return o
}

fun invalidatePicassoIconCache() {
    // After clearing, the next picassoIconVector call rebuilds the vector. A vector already held
    // by remember in PicassoIcon stays in use until that call's kind or colorful key changes or it
    // leaves composition.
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
    // Keyed on kind and colorful, so a recomposition with the same pair skips the cache lookup;
    // the vector picked depends only on kind.
    val vector = remember(kind, colorful) { picassoIconVector(kind) }
    // Color.Unspecified as tint keeps every layer's own fill colour, while any other colour tints
    // all layers alike into a one-colour shape. The size modifier is chained after the caller's
    // modifier.
    Icon(
        vector,
        contentDescription,
        modifier.then(Modifier.size(size)),
        if (colorful) Color.Unspecified else color
    )
}

@Composable
fun PicassoSectionTitle(title: String, modifier: Modifier = Modifier) {
    // Uses the theme's titleMedium style and takes its colour from the surrounding content colour.
    Text(
        text = title,
        modifier = modifier,
        style = MaterialTheme.typography.titleMedium
    )
}

@Composable
fun PicassoDetailRow(label: String, value: String, modifier: Modifier = Modifier) {
    // Stacks the label above the value, starting at the left and using the full width.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The label uses the smaller labelMedium style and the onSurfaceVariant colour, which sets
        // it apart from the value.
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

/** Theme colours for the glyphs that [PicassoIcon] draws by name. */
object PicassoGlyphColors {
    /**
     * Both getters read MaterialTheme on every access, so they can only be read during composition
     * and they follow theme changes.
     */
    val onSurfaceVariant: Color @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant
    val error: Color @Composable get() = MaterialTheme.colorScheme.error
}

/** A plain glyph named by [name] ("add", "check", "delete"), tinted [color], at the top-bar size. */
@Composable
fun PicassoIcon(name: String, color: Color, modifier: Modifier = Modifier) {
    // Names must match exactly, so "Add" matches nothing. For any other name, else -> return
    // leaves the composable without drawing anything.
    val vector = when (name) {
        "add" -> Icons.Filled.Add
        "check" -> Icons.Filled.Check
        "delete" -> Icons.Filled.Delete
        else -> return
    }
    // The name doubles as the content description, and the size is fixed at PicassoTopBarIconSize
    // after the caller's modifier.
    Icon(vector, name, modifier.size(PicassoTopBarIconSize), tint = color)
}
