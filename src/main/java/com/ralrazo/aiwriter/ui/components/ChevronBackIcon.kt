/*
 * Draws a left-pointing V as one stroked three-point path on a fixed 24dp square, and attaches the
 * given text as its accessibility description. All coordinates are written in dp and converted
 * inside the draw scope, so the shape keeps its proportions at any screen density.
 */
package com.ralrazo.aiwriter.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * 统一的“返回”线框箭头（向左 V 形），24dp 见方。
 * 线宽、端点样式与起笔位置固定；颜色默认取当前内容色。
 */
@Composable
fun ChevronBackIcon(
    modifier: Modifier = Modifier,
    color: Color = LocalContentColor.current,
    contentDescription: String = "返回",
) {
    Canvas(
        modifier = modifier
            .size(24.dp)
            .semantics { this.contentDescription = contentDescription },
    ) {
        // The points are (12.4, 5), (5.6, 12) and (12.4, 19) in dp, so the tip sits at the
        // vertical centre of the 24dp box and the arms span 14dp high by 6.8dp wide.
        val strokeWidth = 1.5.dp.toPx()
        val armX = 12.4.dp
        val path = Path().apply {
            moveTo(armX.toPx(), 5.dp.toPx())
            lineTo(5.6.dp.toPx(), 12.dp.toPx())
            lineTo(armX.toPx(), 19.dp.toPx())
        }
        // Round caps and joins soften the tip and both arm ends.
        drawPath(path, color, style = Stroke(strokeWidth, cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}
