/*
 * Renders a row of tappable text labels for a three-level style setting. A label's list index is
 * the value sent through onStyleTendencyChange, and the caller passes the current value back in as
 * styleTendency.
 */
package com.ralrazo.aiwriter.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** 风格倾向选项：显示文本，下标即档位值（0=保守, 1=稳健, 2=活泼） */
val StyleTendencyOptions = listOf("保守", "稳健", "活泼")

/**
 * 风格倾向选择区块，enabled 为 false 时不可切换。
 */
@Composable
fun StyleTendencySection(
    styleTendency: Int,
    onStyleTendencyChange: (Int) -> Unit,
    enabled: Boolean = true
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Text("风格倾向：", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        // A styleTendency outside 0..2 highlights no label. Tapping a label sends its index even
        // when it is already selected.
        StyleTendencyOptions.forEachIndexed { index, label ->
            val isSelected = index == styleTendency
            // With enabled false the labels stay visible and keep their highlight, but clickable
            // ignores taps.
            Text(
                label,
                color = if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier
                    .clickable(enabled = enabled) { onStyleTendencyChange(index) }
                    .padding(horizontal = 10.dp, vertical = 6.dp)
            )
        }
    }
}
