package com.lorlenor.app.ui.components

import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/**
 * Builds the colorful vector for [kind] from palette fills, ink strokes and facet lines, on the
 * same 24×24 grid as the built-in icons.
 */
private fun buildColorfulVector(kind: PicassoIconKind): ImageVector =
    ImageVector.Builder(
        name = "PicassoColor_${kind.name}",
        defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 24f, viewportHeight = 24f,
    ).apply {
        // Paths are painted in the order they are added, so within each branch a later call covers
        // an earlier one. Reordering calls changes what shows, even when the set of paths stays
        // the same. Each PicassoIconKind needs its own branch here.
        when (kind) {
            PicassoIconKind.Yarn -> {
                // Each callable reference is handed to colorFill as the block that adds that
                // path's geometry.
                colorFill(this, PicassoPalette.greenLight, ::colorfulPath2)
                colorFill(this, PicassoPalette.green, ::colorfulPath3)
                colorFill(this, PicassoPalette.greenDark, ::colorfulPath4)
                // The ink stroke follows the three green fills so that it outlines them instead of
                // being hidden beneath them.
                inkStroke(this, block = ::colorfulPath5)
                // This fill comes after the ink stroke, so it sits on top of the outline rather
                // than under it. Moving it above the stroke would let the ink cross it.
                colorFill(this, PicassoPalette.coral, ::colorfulPath6)
            }
            PicassoIconKind.Pattern -> {
                colorFill(this, PicassoPalette.sage, ::colorfulPath7)
                colorFill(this, PicassoPalette.cream, ::colorfulPath8)
                colorFill(this, PicassoPalette.greenDark, ::colorfulPath9)
                colorFill(this, PicassoPalette.coral, ::colorfulPath10)
                colorFill(this, PicassoPalette.gold, ::colorfulPath11)
                inkStroke(this, block = ::colorfulPath12)
            }
            PicassoIconKind.Project -> {
                colorFill(this, PicassoPalette.coral, ::colorfulPath13)
                colorFill(this, PicassoPalette.coralDark, ::colorfulPath14)
                colorFill(this, PicassoPalette.cream, ::colorfulPath15)
                colorFill(this, PicassoPalette.gold, ::colorfulPath16)
                inkStroke(this, block = ::colorfulPath17)
            }
            PicassoIconKind.Tools -> {
                colorFill(this, PicassoPalette.gold, ::colorfulPath18)
                colorFill(this, PicassoPalette.goldDark, ::colorfulPath19)
                colorFill(this, PicassoPalette.green, ::colorfulPath20)
                colorFill(this, PicassoPalette.coral, ::colorfulPath21)
                inkStroke(this, block = ::colorfulPath22)
            }
            PicassoIconKind.Me -> {
                colorFill(this, PicassoPalette.gold, ::colorfulPath23)
                colorFill(this, PicassoPalette.goldDark, ::colorfulPath24)
                colorFill(this, PicassoPalette.green, ::colorfulPath25)
                colorFill(this, PicassoPalette.sage, ::colorfulPath26)
                inkStroke(this, block = ::colorfulPath27)
            }
            PicassoIconKind.Body -> {
                colorFill(this, PicassoPalette.cream, ::colorfulPath28)
                colorFill(this, PicassoPalette.goldDark, ::colorfulPath29)
                colorFill(this, PicassoPalette.sky, ::colorfulPath30)
                colorFill(this, PicassoPalette.coral, ::colorfulPath31)
                colorFill(this, PicassoPalette.green, ::colorfulPath32)
                colorFill(this, PicassoPalette.coralDark, ::colorfulPath33)
                colorFill(this, PicassoPalette.greenDark, ::colorfulPath34)
                inkStroke(this, block = ::colorfulPath35)
                // Facet lines are added last in every branch that has them, so they stay visible
                // over both fills and ink.
                facetLine(this, ::colorfulPath36)
            }
            PicassoIconKind.Ease -> {
                colorFill(this, PicassoPalette.greenLight, ::colorfulPath37)
                colorFill(this, PicassoPalette.greenDark, ::colorfulPath38)
                colorFill(this, PicassoPalette.rose, ::colorfulPath39)
                inkStroke(this, block = ::colorfulPath40)
                facetLine(this, ::colorfulPath41)
            }
            PicassoIconKind.Needle -> {
                colorFill(this, PicassoPalette.sage, ::colorfulPath42)
                colorFill(this, PicassoPalette.greenDark, ::colorfulPath43)
                colorFill(this, PicassoPalette.gold, ::colorfulPath44)
                colorFill(this, PicassoPalette.cream, ::colorfulPath45)
                inkStroke(this, block = ::colorfulPath46)
            }
            PicassoIconKind.NeedleCase -> {
                colorFill(this, PicassoPalette.coral, ::colorfulPath47)
                colorFill(this, PicassoPalette.coralDark, ::colorfulPath48)
                colorFill(this, PicassoPalette.cream, ::colorfulPath49)
                colorFill(this, PicassoPalette.sage, ::colorfulPath50)
                colorFill(this, PicassoPalette.gold, ::colorfulPath51)
                inkStroke(this, block = ::colorfulPath52)
            }
            PicassoIconKind.Report -> {
                colorFill(this, PicassoPalette.cream, ::colorfulPath53)
                colorFill(this, PicassoPalette.goldDark, ::colorfulPath54)
                colorFill(this, PicassoPalette.green, ::colorfulPath55)
                colorFill(this, PicassoPalette.coral, ::colorfulPath56)
                colorFill(this, PicassoPalette.sky, ::colorfulPath57)
                inkStroke(this, block = ::colorfulPath58)
            }
            PicassoIconKind.Barcode -> {
                // The colours, xs and widths lists are zipped together, and zip stops at the
                // shortest list. If one list loses an entry, the bars from that point on are
                // dropped without any error, so all three lists must stay the same length (7
                // today). Both outer bars are ink and 1.9 wide, which keeps the row symmetric.
                val colors = listOf(
                    PicassoPalette.ink, PicassoPalette.green, PicassoPalette.gold, PicassoPalette.coral,
                    PicassoPalette.sage, PicassoPalette.sky, PicassoPalette.ink,
                )
                // Bar positions are 3 units apart and span x = 3 to 21 on the 24-unit grid.
                val xs = listOf(3f, 6f, 9f, 12f, 15f, 18f, 21f)
                val widths = listOf(1.9f, 1.5f, 2f, 1.5f, 2f, 1.5f, 1.9f)
                // One coloured bar per (x, colour, width) triple.
                for ((xAndColor, width) in xs.zip(colors).zip(widths)) {
                    // The nested zip yields Pair(Pair(x, colour), width), and this line unpacks
                    // the inner pair.
                    val (x, color) = xAndColor
                    // x and width are vals declared inside the loop, so each lambda captures the
                    // values from its own iteration.
                    colorFill(this, color) { colorfulBarcodeDot(x, width, it) }
                }
                facetLine(this, ::colorfulPath61)
            }
            PicassoIconKind.Chart -> {
                colorFill(this, PicassoPalette.cream, ::colorfulPath62)
                colorFill(this, PicassoPalette.goldDark, ::colorfulPath63)
                colorFill(this, PicassoPalette.green, ::colorfulPath64)
                colorFill(this, PicassoPalette.coral, ::colorfulPath65)
                inkStroke(this, block = ::colorfulPath66)
                facetLine(this, ::colorfulPath67)
            }
            PicassoIconKind.Counter -> {
                colorFill(this, PicassoPalette.cream, ::colorfulPath68)
                colorFill(this, PicassoPalette.coral, ::colorfulPath69)
                colorFill(this, PicassoPalette.green, ::colorfulPath70)
                inkStroke(this, block = ::colorfulPath71)
            }
            PicassoIconKind.Colorwork -> {
                val colors = listOf(
                    PicassoPalette.green, PicassoPalette.gold, PicassoPalette.coral,
                    PicassoPalette.sky, PicassoPalette.rose, PicassoPalette.sage,
                    PicassoPalette.greenLight, PicassoPalette.goldDark, PicassoPalette.coralDark,
                )
                // 3×3 grid of cells, colours taken in order.
                var index = 0
                for (row in 0 until 3) {
                    for (col in 0 until 3) {
                        // Cell origins step by 6.5 from 3, so col 0, 1, 2 give x = 3, 9.5, 16, and
                        // rows give y the same way.
                        val x = col * 6.5f + 3f
                        val y = row * 6.5f + 3f
                        // The index runs row by row, so cell (row, col) takes colors[row * 3 +
                        // col]. Nine cells use the nine colours exactly once. The modulo only
                        // matters if the grid grows past the list, and then the colours repeat
                        // from the start.
                        colorFill(this, colors[index % colors.size]) { colorfulPath72(x, y, it) }
                        index++
                    }
                }
                // The outline follows the loop so that it draws over all nine cells. It passes
                // 1.1f as the second argument, where most branches keep the default and name only
                // block.
                inkStroke(this, 1.1f, ::colorfulPath73)
            }
            PicassoIconKind.Stitch -> {
                colorFill(this, PicassoPalette.cream, ::colorfulPath74)
                colorFill(this, PicassoPalette.green, ::colorfulPath75)
                colorFill(this, PicassoPalette.coral, ::colorfulPath76)
                colorFill(this, PicassoPalette.sky, ::colorfulPath77)
                inkStroke(this, block = ::colorfulPath78)
            }
            PicassoIconKind.Motif -> {
                colorFill(this, PicassoPalette.rose, ::colorfulPath79)
                colorFill(this, PicassoPalette.coral, ::colorfulPath80)
                colorFill(this, PicassoPalette.green, ::colorfulPath81)
                colorFill(this, PicassoPalette.sky, ::colorfulPath82)
                colorFill(this, PicassoPalette.gold, ::colorfulPath83)
                inkStroke(this, block = ::colorfulPath84)
            }
            PicassoIconKind.Brand -> {
                colorFill(this, PicassoPalette.greenLight, ::colorfulPath85)
                colorFill(this, PicassoPalette.green, ::colorfulPath86)
                colorFill(this, PicassoPalette.greenDark, ::colorfulPath87)
                inkStroke(this, block = ::colorfulPath88)
                // These six fills come after the ink stroke above, so they paint over that
                // outline. The second ink stroke and the facet line then draw on top of all of
                // them. The coral fills here and two calls below are separate paths that share one
                // colour.
                colorFill(this, PicassoPalette.coral, ::colorfulPath89)
                colorFill(this, PicassoPalette.gold, ::colorfulPath90)
                colorFill(this, PicassoPalette.goldDark, ::colorfulPath91)
                colorFill(this, PicassoPalette.coral, ::colorfulPath92)
                colorFill(this, PicassoPalette.coralDark, ::colorfulPath93)
                colorFill(this, PicassoPalette.cream, ::colorfulPath94)
                inkStroke(this, block = ::colorfulPath95)
                facetLine(this, ::colorfulPath96)
            }
            PicassoIconKind.Edit -> {
                colorFill(this, PicassoPalette.gold, ::colorfulPath97)
                colorFill(this, PicassoPalette.goldDark, ::colorfulPath98)
                colorFill(this, PicassoPalette.coral, ::colorfulPath99)
                inkStroke(this, block = ::colorfulPath100)
                facetLine(this, ::colorfulPath101)
            }
            PicassoIconKind.Share -> {
                colorFill(this, PicassoPalette.sky, ::colorfulPath102)
                colorFill(this, PicassoPalette.green, ::colorfulPath103)
                colorFill(this, PicassoPalette.coral, ::colorfulPath104)
                inkStroke(this, block = ::colorfulPath105)
            }
            PicassoIconKind.Add -> {
                colorFill(this, PicassoPalette.rose, ::colorfulPath106)
                colorFill(this, PicassoPalette.cream, ::colorfulPath107)
                inkStroke(this, block = ::colorfulPath108)
            }
            PicassoIconKind.Search -> {
                colorFill(this, PicassoPalette.cream, ::colorfulPath109)
                colorFill(this, PicassoPalette.sky, ::colorfulPath110)
                colorFill(this, PicassoPalette.sage, ::colorfulPath111)
                inkStroke(this, block = ::colorfulPath112)
                facetLine(this, ::colorfulPath113)
            }
            PicassoIconKind.Season -> {
                colorFill(this, PicassoPalette.gold, ::colorfulPath114)
                colorFill(this, PicassoPalette.goldDark, ::colorfulPath115)
                colorFill(this, PicassoPalette.coral, ::colorfulPath116)
                colorFill(this, PicassoPalette.sky, ::colorfulPath117)
                colorFill(this, PicassoPalette.green, ::colorfulPath118)
                colorFill(this, PicassoPalette.rose, ::colorfulPath119)
                // This branch has no ink stroke, so the facet line is the only line work drawn
                // over the fills.
                facetLine(this, ::colorfulPath120)
            }
            PicassoIconKind.Scan -> {
                colorFill(this, PicassoPalette.green, ::colorfulPath121)
                colorFill(this, PicassoPalette.gold, ::colorfulPath122)
                colorFill(this, PicassoPalette.coral, ::colorfulPath123)
                // Like Colorwork, this branch passes 1.1f as the second argument instead of the
                // default.
                inkStroke(this, 1.1f, ::colorfulPath124)
            }
            // This branch has only fills, with no ink stroke or facet line, so the shapes get no
            // outline.
            PicassoIconKind.Fiber -> {
                colorFill(this, PicassoPalette.sage, ::colorfulPath125)
                colorFill(this, PicassoPalette.green, ::colorfulPath126)
                colorFill(this, PicassoPalette.greenLight, ::colorfulPath127)
                colorFill(this, PicassoPalette.greenDark, ::colorfulPath128)
            }
            PicassoIconKind.Weight -> {
                colorFill(this, PicassoPalette.goldDark, ::colorfulPath129)
                colorFill(this, PicassoPalette.gold, ::colorfulPath130)
                colorFill(this, PicassoPalette.green, ::colorfulPath131)
                colorFill(this, PicassoPalette.coral, ::colorfulPath132)
                inkStroke(this, block = ::colorfulPath133)
            }
            PicassoIconKind.YarnForm -> {
                colorFill(this, PicassoPalette.sage, ::colorfulPath134)
                colorFill(this, PicassoPalette.greenDark, ::colorfulPath135)
                inkStroke(this, block = ::colorfulPath136)
                facetLine(this, ::colorfulPath137)
            }
            PicassoIconKind.ForSale -> {
                colorFill(this, PicassoPalette.coral, ::colorfulPath138)
                colorFill(this, PicassoPalette.gold, ::colorfulPath139)
                colorFill(this, PicassoPalette.goldDark, ::colorfulPath140)
                inkStroke(this, block = ::colorfulPath141)
            }
            PicassoIconKind.Photo -> {
                colorFill(this, PicassoPalette.cream, ::colorfulPath142)
                colorFill(this, PicassoPalette.sky, ::colorfulPath143)
                colorFill(this, PicassoPalette.gold, ::colorfulPath144)
                inkStroke(this, block = ::colorfulPath145)
                facetLine(this, ::colorfulPath146)
            }
            PicassoIconKind.SimilarYarn -> {
                colorFill(this, PicassoPalette.greenLight, ::colorfulPath147)
                colorFill(this, PicassoPalette.coral, ::colorfulPath148)
                inkStroke(this, block = ::colorfulPath149)
            }
            PicassoIconKind.Cloud -> {
                colorFill(this, PicassoPalette.sky, ::colorfulPath150)
                colorFill(this, PicassoPalette.cream, ::colorfulPath151)
                inkStroke(this, block = ::colorfulPath152)
                facetLine(this, ::colorfulPath153)
            }
            PicassoIconKind.Backup -> {
                colorFill(this, PicassoPalette.cream, ::colorfulPath154)
                colorFill(this, PicassoPalette.green, ::colorfulPath155)
                colorFill(this, PicassoPalette.coral, ::colorfulPath156)
                inkStroke(this, block = ::colorfulPath157)
            }
            PicassoIconKind.Feedback -> {
                colorFill(this, PicassoPalette.sky, ::colorfulPath158)
                colorFill(this, PicassoPalette.cream, ::colorfulPath159)
                inkStroke(this, block = ::colorfulPath160)
            }
            PicassoIconKind.About -> {
                colorFill(this, PicassoPalette.cream, ::colorfulPath161)
                colorFill(this, PicassoPalette.green, ::colorfulPath162)
                inkStroke(this, block = ::colorfulPath163)
            }
            PicassoIconKind.NewArrivals -> {
                colorFill(this, PicassoPalette.gold, ::colorfulPath164)
                colorFill(this, PicassoPalette.goldDark, ::colorfulPath165)
                inkStroke(this, block = ::colorfulPath166)
            }
            PicassoIconKind.Pro -> {
                colorFill(this, PicassoPalette.gold, ::colorfulPath167)
                colorFill(this, PicassoPalette.goldDark, ::colorfulPath168)
                colorFill(this, PicassoPalette.cream, ::colorfulPath169)
                colorFill(this, PicassoPalette.coral, ::colorfulPath170)
                inkStroke(this, block = ::colorfulPath171)
            }
            PicassoIconKind.StitchSymbol -> {
                colorFill(this, PicassoPalette.cream, ::colorfulPath172)
                colorFill(this, PicassoPalette.sage, ::colorfulPath173)
                colorFill(this, PicassoPalette.coral, ::colorfulPath174)
                inkStroke(this, block = ::colorfulPath175)
                facetLine(this, ::colorfulPath176)
            }
            PicassoIconKind.StitchAlias -> {
                colorFill(this, PicassoPalette.gold, ::colorfulPath177)
                colorFill(this, PicassoPalette.goldDark, ::colorfulPath178)
                colorFill(this, PicassoPalette.cream, ::colorfulPath179)
                colorFill(this, PicassoPalette.coral, ::colorfulPath180)
                inkStroke(this, block = ::colorfulPath181)
                facetLine(this, ::colorfulPath182)
            }
            PicassoIconKind.StitchSteps -> {
                colorFill(this, PicassoPalette.green, ::colorfulPath183)
                colorFill(this, PicassoPalette.coral, ::colorfulPath184)
                colorFill(this, PicassoPalette.sky, ::colorfulPath185)
                colorFill(this, PicassoPalette.cream, ::colorfulPath186)
                inkStroke(this, block = ::colorfulPath187)
                facetLine(this, ::colorfulPath188)
            }
        }
    }.build()
