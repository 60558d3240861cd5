/*
 * Draws a chevron pointing left or right on a 12dp × 15dp canvas, centred vertically. Each
 * direction mirrors the other across the canvas width, so both arrows share the same height, arm
 * length and stroke.
 */
package com.ralrazo.aiwriter.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/** 向左或向右的导航箭头，两个方向高度与粗细完全一致 */
@Composable
fun ChevronNavIcon(pointLeft: Boolean, color: Color) {
    val canvasWidth = 12.dp
    val canvasHeight = 15.dp
    val strokeWidth = 1.3.dp
    // Horizontal distance from the tip to the open ends of the arms.
    val arm = 5.8.dp
    // Vertical distance from the centre line to each arm end, giving a 12dp-tall chevron.
    val halfHeight = 6.dp
    Canvas(modifier = Modifier.size(canvasWidth, canvasHeight)) {
        val h = size.height
        val w = size.width
        val armPx = arm.toPx()
        val halfHPx = halfHeight.toPx()
        // With a 15dp height, cy is 7.5dp, so the arm ends fall at 1.5dp and 13.5dp.
        val cy = h / 2f
        val path = Path().apply {
            if (pointLeft) {
                // Left: (5.8, 1.5) → (0, 7.5) → (5.8, 13.5) in dp, with the tip on the left edge.
                moveTo(armPx, cy - halfHPx)
                lineTo(0f, cy)
                lineTo(armPx, cy + halfHPx)
            } else {
                // Right: with w = 12dp, (6.2, 1.5) → (12, 7.5) → (6.2, 13.5) in dp, the exact
                // mirror of the left path.
                moveTo(w - armPx, cy - halfHPx)
                lineTo(w, cy)
                lineTo(w - armPx, cy + halfHPx)
            }
        }
        drawPath(path, color, style = Stroke(strokeWidth.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}
