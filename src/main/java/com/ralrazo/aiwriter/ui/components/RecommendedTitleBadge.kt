/*
 * Draws a small clickable refresh icon whose tint is the only thing animateEnter changes.
 */
package com.ralrazo.aiwriter.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 标题旁的"推荐标题已就绪"徽章；点击打开推荐标题弹窗。
 * [animateEnter] 为 true（标题刚生成完成）时以主题色突出显示。
 */
@Composable
fun RecommendedTitleBadge(
    onClick: () -> Unit,
    animateEnter: Boolean,
) {
    // The 14 dp size is also the tap target, because clickable comes after size in the modifier
    // chain.
    Icon(
        imageVector = Icons.Filled.Refresh,
        contentDescription = "标题智能推荐",
        tint = if (animateEnter) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.size(14.dp).clickable(onClick = onClick)
    )
}
