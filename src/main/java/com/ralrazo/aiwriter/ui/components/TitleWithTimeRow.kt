/*
 * Draws a one-line header row with the title, an optional check mark and optional trailing content
 * on the left, and an optional version-count label and the time text on the right. The outer Row
 * gives the left group weight 1f. The count and time are measured at their natural width, so they
 * stay at the right edge and the left group takes whatever width remains. Default colors and
 * styles are read from MaterialTheme when the function is called.
 */
package com.ralrazo.aiwriter.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun TitleWithTimeRow(
    title: String,
    timeText: String,
    modifier: Modifier = Modifier,
    titleWeight: FontWeight = FontWeight.W500,
    titleStyle: TextStyle = MaterialTheme.typography.titleMedium,
    titleColor: Color = androidx.compose.ui.graphics.Color.Unspecified,
    timeColor: Color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
    checked: Boolean = false,
    versionCount: Int = 0,
    trailing: (@Composable () -> Unit)? = null
) {
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // This group takes all width left after the unweighted count and time texts, so a long
        // title shrinks instead of the time text.
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With fill = false the title only takes the width it needs, so a short title sits
            // directly beside the check mark and trailing content. A long title ellipsizes on one
            // line.
            Text(
                text = title,
                color = titleColor,
                fontWeight = titleWeight,
                style = titleStyle,
                modifier = Modifier.weight(1f, fill = false),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            if (checked) {
                Text(
                    text = " ✓",
                    style = MaterialTheme.typography.bodySmall,
                    color = androidx.compose.ui.graphics.Color(0xFF4CAF50).copy(alpha = 0.55f),
                    fontWeight = titleWeight,
                    maxLines = 1,
                    softWrap = false
                )
            }
            // The 4.dp spacer appears only when trailing content is given, so no gap is left
            // otherwise.
            trailing?.let {
                Spacer(Modifier.width(4.dp))
                it()
            }
        }
        // This 3.dp gap is always present, even when there is no version label.
        Spacer(Modifier.width(3.dp))
        // The label and its 2.dp spacer show only for two or more versions. For example,
        // versionCount = 3 shows the label with 3, while 0 or 1 shows nothing.
        if (versionCount > 1) {
            Text(
                text = "共 $versionCount 版",
                style = MaterialTheme.typography.labelSmall.copy(
                    fontSize = 9.sp,
                    letterSpacing = (-0.5).sp
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f),
                maxLines = 1,
                softWrap = false
            )
            Spacer(Modifier.width(2.dp))
        }
        Text(
            text = timeText,
            style = MaterialTheme.typography.labelSmall,
            color = timeColor,
            maxLines = 1,
            softWrap = false
        )
    }
}
