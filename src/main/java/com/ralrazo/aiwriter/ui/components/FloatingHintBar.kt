/*
 * Shows a dismissible hint row (bulb icon, text, close icon) on a light yellow rounded background,
 * only while visible is true. When showOffset is set, the row measures its own laid-out height
 * into remembered state and shifts itself up by that height, capped at 20dp. Tapping the close
 * icon only calls onDismiss, so the caller must pass visible = false to hide the bar.
 */
package com.ralrazo.aiwriter.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

/**
 * 浮动提示条，可点击关闭图标关闭
 * 支持按自身高度向上偏移（最多 20dp）
 */
@Composable
fun FloatingHintBar(
    visible: Boolean,
    text: String,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    showOffset: Boolean = true // 控制是否向上偏移
) {
    val density = LocalDensity.current
    // Until the first layout is measured, this 16dp start value sets the shift. After a 24dp-tall
    // layout, for example, the shift becomes min(24dp, 20dp) = 20dp.
    var boxHeight by remember { mutableStateOf(16.dp) }

    // While hidden, nothing is emitted, but the remembered height is kept for as long as this call
    // stays in the composition.
    if (visible) {
        Row(
            modifier = modifier
                .then(if (showOffset) Modifier.offset(0.dp, -minOf(boxHeight, 20.dp)).onGloballyPositioned {
                    with(density) {
                        // A zero height is ignored, so the last positive measurement stays in
                        // effect.
                        if (it.size.height.toDp() > 0.dp) {
                            // Writing a new height recomposes the offset. Writing the same height
                            // again does not trigger another pass.
                            boxHeight = it.size.height.toDp()
                        }
                    }
                } else Modifier)
                .background(
                    Color(0xFFFFF8E1), // 浅黄色背景
                    RoundedCornerShape(8.dp)
                )
                .padding(horizontal = 10.dp, vertical = 0.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.Default.Lightbulb,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = Color(0xFFF0A030)
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = text,
                color = Color(0xFF49454F), // 深灰色文字，适合浅黄色背景
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(Modifier.width(8.dp))
            // Only this 16dp icon is clickable; tapping the text or background does nothing.
            Icon(
                Icons.Default.Close,
                contentDescription = "关闭提示",
                modifier = Modifier.size(16.dp).clickable { onDismiss() },
                tint = Color(0xFF49454F).copy(alpha = 0.5f)
            )
        }
    }
}
