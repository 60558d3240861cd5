/*
 * Renders a busy indicator: an indeterminate circular spinner followed by a small medium-weight
 * label, centred vertically in one row. The single color argument tints both the spinner and the
 * text, and defaults to the theme's onSurfaceVariant.
 */
package com.ralrazo.aiwriter.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Small circular spinner + label indicating an ongoing operation. */
@Composable
fun InProgressStatusText(
    text: String,
    modifier: Modifier = Modifier,
    iconSize: Dp = 12.dp,
    color: Color = MaterialTheme.colorScheme.onSurfaceVariant,
) {
    // The caller's modifier applies to the whole row, so padding or placement moves the spinner
    // and label together.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier,
    ) {
        // No progress value is passed, so it spins indeterminately; the 1.5 dp stroke stays thin
        // at the default 12 dp size.
        CircularProgressIndicator(
            strokeWidth = 1.5.dp,
            color = color,
            modifier = Modifier.size(iconSize),
        )
        Spacer(Modifier.width(4.dp))
        // labelSmall keeps the text close to the spinner's height, and the explicit color
        // overrides the style's own color.
        Text(
            text = text,
            style = MaterialTheme.typography.labelSmall,
            color = color,
            fontWeight = FontWeight.Medium,
        )
    }
}
