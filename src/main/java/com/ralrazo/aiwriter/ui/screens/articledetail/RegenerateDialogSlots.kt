/*
 * Provides composable slot lambdas for dialogs: a canvas-drawn three-dot icon, plus fixed texts
 * for a placeholder, button labels, a title and a body. Each slot is an internal val on a
 * singleton object, so every caller gets the same lambda instance.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp

object RegenerateDialogSlots {

    // Three small dots in a row, centered in a 24dp box
    internal val MoreDotsIcon: @Composable () -> Unit = {
        val dotColor = MaterialTheme.colorScheme.onSurfaceVariant
        Canvas(modifier = Modifier.size(24.dp)) {
            // Dimensions are converted to pixels through the draw scope's density, so the icon
            // keeps its proportions at any screen density.
            val radius = 1.6.dp.toPx()
            val spacing = 6.dp.toPx()
            val centerY = size.height / 2
            // In the 24dp box the center is at 12dp, so the dots sit at 6dp, 12dp and 18dp; a
            // 1.6dp radius gives 3.2dp dots with 2.8dp gaps, spanning 4.4dp to 19.6dp.
            val leftX = size.width / 2 - spacing
            val middleX = size.width / 2
            val rightX = size.width / 2 + spacing
            drawCircle(color = dotColor, radius = radius, center = Offset(leftX, centerY))
            drawCircle(color = dotColor, radius = radius, center = Offset(middleX, centerY))
            drawCircle(color = dotColor, radius = radius, center = Offset(rightX, centerY))
        }
    }

    internal val TitlePlaceholder: @Composable () -> Unit = {
        Text("\u6807\u9898\uff08\u5efa\u8bae\u586b\u5199\uff09")
    }

    /**
     * The RowScope receiver matches the content parameter of Material3 buttons.
     */
    internal val CancelLabel: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88")
    }

    internal val VersionLimitContinueLabel: @Composable RowScope.() -> Unit = {
        Text("\u7ee7\u7eed\u751f\u6210")
    }

    internal val VersionLimitCancelLabel: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88")
    }

    internal val VersionLimitTitle: @Composable () -> Unit = {
        Text(
            "\u7248\u672c\u6570\u91cf\u5df2\u8fbe\u4e0a\u9650",
            style = MaterialTheme.typography.titleMedium
        )
    }

    internal val VersionLimitText: @Composable () -> Unit = {
        Text(
            "\u6587\u7ae0\u6700\u591a\u4fdd\u7559 5 \u4e2a\u7248\u672c\uff0c\u7ee7\u7eed\u751f\u6210\u5c06\u8986\u76d6\u6700\u65e9\u7684\u7248\u672c\uff0c\u662f\u5426\u7ee7\u7eed\uff1f",
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
