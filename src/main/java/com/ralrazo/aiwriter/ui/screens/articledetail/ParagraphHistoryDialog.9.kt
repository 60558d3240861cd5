package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp

@Composable
private fun DialogRestoreButton(onClick: () -> Unit) {
    // The theme colour is read here, during composition, because MaterialTheme cannot be read
    // inside the Canvas draw lambda.
    val lineColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f)
    // A 28dp hit area surrounds a 10dp glyph; with indication null a tap shows no ripple.
    Box(
        modifier = Modifier
            .size(28.dp)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        Canvas(modifier = Modifier.size(10.dp)) {
            // Sizes are converted with the draw scope's density, so the mark keeps its dp
            // proportions on any screen.
            val strokeWidth = 1.8.dp.toPx()
            val len = 4.8.dp.toPx()

            // Draws an L-shaped mark: one horizontal and one vertical stroke from the start point
            fun cornerMark(startX: Float, startY: Float, signX: Float, signY: Float) {
                drawLine(
                    color = lineColor,
                    start = Offset(startX, startY),
                    end = Offset(startX + signX * len, startY),
                    strokeWidth = strokeWidth
                )
                drawLine(
                    color = lineColor,
                    start = Offset(startX, startY),
                    end = Offset(startX, startY + signY * len),
                    strokeWidth = strokeWidth
                )
            }

            // Start points sit 0.7dp either side of the 10dp canvas centre (5,5), so this mark and
            // the next are point reflections of each other: this one opens up and right, the next
            // down and left.
            cornerMark(
                startX = 5.7.dp.toPx(),
                startY = 4.3.dp.toPx(),
                signX = 1f,
                signY = -1f
            )
            cornerMark(
                startX = 4.3.dp.toPx(),
                startY = 5.7.dp.toPx(),
                signX = -1f,
                signY = 1f
            )
        }
    }
}

@Composable
private fun RestoreVersionConfirmDialog(
    model: ArticleDetailViewModel
) {
    // Nothing is composed unless the model flag is set.
    if (!model.showRestoreParagraphHistoryConfirm) return
    val isRestoring = model.isRestoringParagraphHistoryVersion
    // While a restore runs, both buttons are disabled so confirm cannot fire twice.
    AlertDialog(
        onDismissRequest = { model.dismissRestoreParagraphHistoryConfirm() },
        confirmButton = {
            TextButton(
                onClick = { model.confirmRestoreParagraphHistoryVersion() },
                enabled = !isRestoring,
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 3.dp)
            ) {
                Text(if (isRestoring) "\u6062\u590d\u4e2d\u2026" else "\u6062\u590d")
            }
        },
        dismissButton = {
            TextButton(
                onClick = { model.dismissRestoreParagraphHistoryConfirm() },
                enabled = !isRestoring,
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 3.dp)
            ) {
                Text("\u53d6\u6d88")
            }
        },
        title = { Text("\u6062\u590d\u7248\u672c") },
        text = {
            Text(
                text = "\u6062\u590d\u540e\u8be5\u6bb5\u5185\u5bb9\u5c06\u66ff\u6362\u4e3a\u6240\u9009\u7248\u672c\uff0c\u5e76\u53ef\u5728\u64a4\u9500\u6b65\u9aa4\u4e2d\u56de\u9000\u3002"
            )
        }
    )
}
