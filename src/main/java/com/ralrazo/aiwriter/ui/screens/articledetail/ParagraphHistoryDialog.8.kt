package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.ralrazo.aiwriter.ui.components.ChevronNavIcon

@Composable
private fun HistoryNavItem(
    label: String,
    chevronFirst: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // Disabled items keep their layout but fade to 0.38 alpha, the Material disabled-content
    // level, and clicks are ignored.
    val color = if (enabled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
    Box(
        modifier =
            Modifier
                .heightIn(min = 34.dp)
                .clip(RoundedCornerShape(6.dp))
                .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // chevronFirst puts a "previous" chevron before the label; otherwise a "next" chevron
            // follows it.
            if (chevronFirst) {
                ChevronNavIcon(previous = true, color = color)
            }
            Text(
                text = label,
                style = MaterialTheme.typography.labelMedium,
                color = color,
            )
            if (!chevronFirst) {
                ChevronNavIcon(previous = false, color = color)
            }
        }
    }
}

@Composable
private fun DialogMaximizeButton(onClick: () -> Unit) {
    // indication = null draws no ripple for this small icon; the source is remembered so it
    // survives recomposition.
    val interaction = remember { MutableInteractionSource() }
    Box(
        modifier =
            Modifier
                .size(28.dp)
                .clickable(interactionSource = interaction, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        val lineColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f)
        Canvas(modifier = Modifier.size(10.dp)) {
            val stroke = 1.5f.dp.toPx()
            // On the 10dp canvas the top-right corner sits at (10,0)dp with 4.8dp legs. The
            // bottom-left corner is inset 3dp, at (3,7)dp, with legs reaching (7.8,7)dp and
            // (3,2.2)dp.
            val leg = 4.8f.dp.toPx()
            // ⌐ topright
            drawLine(lineColor, Offset(size.width, 0f), Offset(size.width - leg, 0f), stroke)
            drawLine(lineColor, Offset(size.width, 0f), Offset(size.width, leg), stroke)
            // ∟ bottomleft
            drawLine(
                lineColor,
                Offset(3f.dp.toPx(), size.height - 3f.dp.toPx()),
                Offset(3f.dp.toPx() + leg, size.height - 3f.dp.toPx()),
                stroke,
            )
            drawLine(
                lineColor,
                Offset(3f.dp.toPx(), size.height - 3f.dp.toPx()),
                Offset(3f.dp.toPx(), size.height - 3f.dp.toPx() - leg),
                stroke,
            )
        }
    }
}
