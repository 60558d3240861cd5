/*
 * Defines a chain-link vector icon that is built once, on first access, from an SVG path string.
 * The path is drawn in a 960-unit viewport scaled to 24 dp, parsed with PathParser, and filled and
 * stroked in black inside a vertically shifted group.
 */
package com.ralrazo.aiwriter.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.graphics.vector.group
import androidx.compose.ui.unit.dp

/**
 * The y coordinates here are negative, from about -820 to -140, so the group below must shift them
 * into the viewport.
 */
private const val LINK_2_PATH = "M323-140q-75.85 0-129.42-53.58Q140-247.15 140-323q0-36.92 13.66-70.23 13.65-33.31 39.73-59.38l127.46-126.47L363-536.92 235.54-409.85q-17.77 17.77-26.85 40.23-9.07 22.47-9.07 46.62 0 51.31 36.03 87.15Q271.69-200 323-200q24.15 0 46.92-9.08 22.77-9.07 40.54-26.84L537.31-363l42.77 42.77-127.47 126.46q-26.07 26.08-59.38 39.92Q359.92-140 323-140Zm76.31-216.92-42.39-42.77 203.77-203.77 42.77 42.77-204.15 203.77Zm239.84-23.39L597-422.69l127.46-126.85q17.39-17.38 26.16-39.34 8.76-21.97 8.76-46.12 0-51.92-35.73-88.46Q687.92-760 636-760q-24.15 0-46.62 9.08-22.46 9.07-39.84 26.46L422.69-597l-42.38-42.15 127.08-127.08q26.07-26.08 59.38-39.92Q600.08-820 637-820q75.85 0 129.11 53.77 53.27 53.77 53.27 130.23 0 36.31-13.34 69.42-13.35 33.12-39.43 59.19L639.15-380.31Z"

/**
 * "Link 2" icon from Material Symbols.
 */
val Link2Icon: ImageVector by lazy {
    // by lazy defers parsing until first use and then reuses the same ImageVector.
    ImageVector.Builder(
        name = "MaterialSymbols.Link2",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 960f,
        viewportHeight = 960f,
    ).apply {
        // Adding 976 maps y from -820..-140 to 156..836, which lies inside the 0..960 viewport.
        group(translationY = 976f) {
            // The 5-unit round stroke over the fill thickens the outline slightly: 5 / 960 × 24 dp
            // is 0.125 dp, about 0.06 dp on each side.
            addPath(
                pathData = PathParser().parsePathString(LINK_2_PATH).toNodes(),
                fill = SolidColor(Color.Black),
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 5f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
    }.build()
}
