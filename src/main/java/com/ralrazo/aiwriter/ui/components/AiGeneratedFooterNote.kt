/*
 * Draws a tiny, faint caption ("AI-generated, please verify") over the bottom of an enclosing Box.
 * Because of matchParentSize, the overlay takes the Box's size without adding to it. Callers
 * should leave bottom space in their content, because the caption sits on top of whatever is
 * there.
 */
package com.ralrazo.aiwriter.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 页底免责声明：「内容由AI生成，注意核实」
 * — 贴在页面最底端，字号极小，颜色与背景接近
 *
 * 用法：
 * ```
 * Box(modifier = Modifier.fillMaxSize()) {
 *   LazyColumn {
 *     // ... 页面内容
 *     item { Spacer(modifier = Modifier.height(48.dp)) } // 底部留白，确保文字在最底端可见
 *   }
 *   AiGeneratedFooterNote()
 * }
 * ```
 */
@Composable
fun BoxScope.AiGeneratedFooterNote(
    modifier: Modifier = Modifier
) {
    Box(modifier = modifier.matchParentSize()) {
        // The offset shifts only where the text is drawn, 8dp below its bottom-aligned spot, so
        // part of it can fall past the Box's lower edge without moving anything else.
        Text(
            text = "内容由AI生成，注意核实",
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .offset(y = 8.dp)
                .fillMaxWidth(),
            style = MaterialTheme.typography.bodySmall.copy(
                fontSize = 9.5.sp
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.25f),
            textAlign = TextAlign.Center
        )
    }
}
