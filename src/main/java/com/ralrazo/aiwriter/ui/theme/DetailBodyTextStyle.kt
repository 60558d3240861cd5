/*
 * Builds detail-page body text from a font-size preset by scaling the size and line height of the
 * bodyLarge style together.
 */
package com.ralrazo.aiwriter.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

/** Line height as a multiple of the body font size. */
private const val DETAIL_BODY_LINE_HEIGHT_RATIO = 1.5f

/**
 * Readers get plain bodyLarge, not a preset-scaled style, when no provider supplies a value.
 */
val LocalDetailBodyTextStyle =
    staticCompositionLocalOf { Typography.bodyLarge }

fun detailBodyTextStyle(fontSize: DetailFontSize): TextStyle {
    // Line height is 1.5 times the preset size, so MEDIUM's 16 gives 16sp text on 24sp lines.
    return Typography.bodyLarge.copy(
        fontSize = fontSize.sp.sp,
        lineHeight = (fontSize.sp * DETAIL_BODY_LINE_HEIGHT_RATIO).sp,
    )
}
