/*
 * Draws a full-width, rounded, amber-tinted banner telling new users that the sample articles
 * below are there to demonstrate features and can be deleted at any time. It keeps no state of its
 * own. Tapping the close icon only calls onDismiss, so the caller must stop showing the bar. The
 * bar is a Box so the close icon can sit in its top-end corner while the icon and text flow in a
 * Row.
 */
package com.ralrazo.aiwriter.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

@Composable
fun NewUserSampleHintBar(
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(Color(0xFFFFF8E1), RoundedCornerShape(8.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp)
    ) {
        // The 20dp end padding keeps room on the right, so wrapped text does not run under the
        // close icon pinned at TopEnd.
        Row(
            modifier = Modifier.padding(end = 20.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // This icon is decorative, so a null contentDescription keeps screen readers from
            // announcing it. The 1dp downward offset lines it up with the first text line, because
            // the Row aligns its children to the top.
            Icon(
                imageVector = Icons.Default.Lightbulb,
                contentDescription = null,
                modifier = Modifier
                    .size(18.dp)
                    .offset(y = 1.dp),
                tint = Color(0xFFF0A030)
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = buildAnnotatedString {
                    append("以下")
                    // Only the middle phrase, "sample articles", is bold. The text before and
                    // after it keeps the base style.
                    withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                        append("示例文章")
                    }
                    append("用于功能展示，可随时删除")
                },
                color = Color(0xFF49454F),
                style = MaterialTheme.typography.bodyMedium
            )
        }
        // Because clickable comes before padding, the whole 24dp square takes taps while the glyph
        // is drawn inside the 4dp inset. Half alpha dims it against the banner.
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "关闭提示",
            modifier = Modifier
                .align(Alignment.TopEnd)
                .size(24.dp)
                .clickable { onDismiss() }
                .padding(4.dp),
            tint = Color(0xFF49454F).copy(alpha = 0.5f)
        )
    }
}
