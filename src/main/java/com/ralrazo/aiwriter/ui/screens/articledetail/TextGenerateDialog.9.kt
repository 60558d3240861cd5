package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp

/**
 * Fixed 28dp tap target around a 10dp glyph. When enabled is false, clicks are ignored, but the
 * glyph is drawn with the same tint.
 */
@Composable
private fun DialogMaximizeButton(enabled: Boolean, onClick: () -> Unit) {
    // Remembered so the same source survives recomposition. With indication null, no press ripple
    // is shown.
    val interactionSource = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .size(28.dp)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        val tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f)
        // Two corner brackets pointing outward: top-right and bottom-left.
        Canvas(modifier = Modifier.size(10.dp)) {
            val strokeWidth = 1.5.dp.toPx()
            val armLength = 4.8.dp.toPx()
            // The top-right bracket sits flush at the canvas corner, but the bottom-left corner is
            // inset by 3dp. It sits at (3dp, 7dp), with arms reaching (7.8dp, 7dp) and (3dp,
            // 2.2dp).
            val insetX = 3.dp.toPx()
            val insetY = 3.dp.toPx()

            // The corner lies on the canvas edge, so half of each stroke falls outside the 10dp
            // bounds.
            drawLine(
                color = tint,
                start = Offset(size.width, 0f),
                end = Offset(size.width - armLength, 0f),
                strokeWidth = strokeWidth,
            )
            drawLine(
                color = tint,
                start = Offset(size.width, 0f),
                end = Offset(size.width, armLength),
                strokeWidth = strokeWidth,
            )

            drawLine(
                color = tint,
                start = Offset(insetX, size.height - insetY),
                end = Offset(insetX + armLength, size.height - insetY),
                strokeWidth = strokeWidth,
            )
            drawLine(
                color = tint,
                start = Offset(insetX, size.height - insetY),
                end = Offset(insetX, size.height - insetY - armLength),
                strokeWidth = strokeWidth,
            )
        }
    }
}

/**
 * Always enabled, unlike the maximize button.
 */
@Composable
private fun DialogRestoreButton(onClick: () -> Unit) {
    val interactionSource = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .size(28.dp)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        val tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f)
        // Two corner brackets pointing inward toward the centre.
        Canvas(modifier = Modifier.size(10.dp)) {
            val strokeWidth = 1.8.dp.toPx()
            val armLength = 4.8.dp.toPx()
            // The corners sit 0.7dp either side of the centre (5dp, 5dp) on a diagonal. With 4.8dp
            // arms they end 0.5dp past the edges, e.g. 5.7 + 4.8 = 10.5dp.
            val topCornerX = 5.7.dp.toPx()
            val topCornerY = 4.3.dp.toPx()
            val bottomCornerX = 4.3.dp.toPx()
            val bottomCornerY = 5.7.dp.toPx()

            drawLine(
                color = tint,
                start = Offset(topCornerX, topCornerY),
                end = Offset(topCornerX + armLength, topCornerY),
                strokeWidth = strokeWidth,
            )
            drawLine(
                color = tint,
                start = Offset(topCornerX, topCornerY),
                end = Offset(topCornerX, topCornerY - armLength),
                strokeWidth = strokeWidth,
            )
            drawLine(
                color = tint,
                start = Offset(bottomCornerX, bottomCornerY),
                end = Offset(bottomCornerX - armLength, bottomCornerY),
                strokeWidth = strokeWidth,
            )
            drawLine(
                color = tint,
                start = Offset(bottomCornerX, bottomCornerY),
                end = Offset(bottomCornerX, bottomCornerY + armLength),
                strokeWidth = strokeWidth,
            )
        }
    }
}

private fun updateText(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Returns the raw dp number, not pixels: 12.dp gives 12f.
 */
private fun readDpState(state: State<androidx.compose.ui.unit.Dp>): Float = state.value.value

private fun updateLayoutResult(
    state: MutableState<androidx.compose.ui.text.TextLayoutResult>,
    value: androidx.compose.ui.text.TextLayoutResult,
) {
    state.value = value
}
