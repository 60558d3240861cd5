package com.ralrazo.aiwriter.ui.screens.recent

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.TipsAndUpdates
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.ralrazo.aiwriter.R

internal val generateArticleIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Add,
        contentDescription = "生成文章",
    )
}

internal val showAllArticlesText: @Composable RowScope.() -> Unit = {
    Text("显示全部文章")
}

internal val importArticleIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_upload_outline),
        contentDescription = "导入文章",
        modifier = Modifier.size(18.dp),
    )
}

// Funnel-shaped filter icon drawn with two stroked paths
internal val filterIcon: @Composable () -> Unit = {
    val phoneColor = MaterialTheme.colorScheme.onSurface
    Canvas(modifier = Modifier.size(20.dp)) {
        // Stroke widths are converted with the draw scope's density, so they stay 1.5dp and 1dp on
        // every screen.
        val phoneStroke = 1.5.dp.toPx()
        val notchStroke = 1.0.dp.toPx()
        val w = size.width
        val h = size.height
        // At a 20×20 canvas: outerMargin 3.2, bodyBottom 16.4, labelY 9.14, notch half-width 1.6,
        // notch depth 1.4, body from x 4 to 16.
        val outerMargin = 0.16f * h
        val bodyBottom = h - 0.18f * h
        // labelY is where the sloped sides meet the stem, 45% of the way down from the top edge to
        // bodyBottom.
        val labelY = outerMargin + (bodyBottom - outerMargin) * 0.45f
        val notchHalfWidth = w * 0.08f
        val notchDepth = h * 0.07f
        val centerX = w / 2f
        val bodyLeftX = 0.2f * w
        val bodyRightX = w - 0.2f * w
        val body =
            Path().apply {
                // The left stem starts below bodyBottom and the right stem ends above it. This
                // leaves a gap that only the notch path fills.
                moveTo(centerX - notchHalfWidth, bodyBottom + notchDepth)
                lineTo(centerX - notchHalfWidth, labelY)
                lineTo(bodyLeftX, outerMargin)
                lineTo(bodyRightX, outerMargin)
                lineTo(centerX + notchHalfWidth, labelY)
                lineTo(centerX + notchHalfWidth, bodyBottom - notchDepth)
            }
        // The path is never closed and is only stroked, so the stem's bottom stays open until the
        // notch is drawn.
        drawPath(path = body, color = phoneColor, style = Stroke(width = phoneStroke))

        val notch =
            Path().apply {
                // This diagonal joins the right stem's end to the left stem's start, giving a
                // slanted tip. It uses a thinner stroke than the body.
                moveTo(centerX + notchHalfWidth, bodyBottom - notchDepth)
                lineTo(centerX - notchHalfWidth, bodyBottom + notchDepth)
            }
        drawPath(path = notch, color = phoneColor, style = Stroke(width = notchStroke))
    }
}

internal val titleSuggestionText: @Composable () -> Unit = {
    Text("标题智能推荐")
}

/**
 * A null contentDescription makes this icon decorative, so screen readers skip it.
 */
internal val titleSuggestionIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.TipsAndUpdates,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
    )
}

/**
 * The LazyItemScope receiver lets this be passed straight as a lazy list item's content.
 */
internal val loadingMoreItem: @Composable LazyItemScope.() -> Unit = {
    Box(
        modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(24.dp),
            strokeWidth = 2.dp,
        )
    }
}

internal val editTitleText: @Composable () -> Unit = {
    Text("修改标题")
}

internal val noMoreItem: @Composable LazyItemScope.() -> Unit = {
    Box(
        modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = "—— 没有更多了 ——",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
        )
    }
}

internal val editTitleIcon: @Composable () -> Unit = {
    Icon(
        Icons.Outlined.Edit,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
}

internal val deleteText: @Composable () -> Unit = {
    Text("删除", color = MaterialTheme.colorScheme.error)
}

internal val deleteIcon: @Composable () -> Unit = {
    Icon(
        Icons.Outlined.Delete,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = MaterialTheme.colorScheme.error,
    )
}

internal val confirmDeleteTitle: @Composable () -> Unit = {
    Text("确认删除", style = MaterialTheme.typography.titleMedium)
}

/**
 * The RowScope receiver matches the content slot of Material 3 buttons.
 */
internal val cancelDeleteButtonContent: @Composable RowScope.() -> Unit = {
    Text("取消")
}

internal val titleSuggestionDialogTitle: @Composable () -> Unit = {
    Text("标题智能推荐", style = MaterialTheme.typography.titleMedium)
}

internal val overwriteTitlesMessage: @Composable () -> Unit = {
    Text("将覆盖当前待选标题，是否继续？")
}

internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
    Text("取消")
}

internal val webLinkLabel: @Composable () -> Unit = {
    Text("网页链接")
}

internal val webLinkPlaceholder: @Composable () -> Unit = {
    Text("输入网页链接")
}

internal val titleLabel: @Composable () -> Unit = { Text("标题") }

internal val confirmOverwriteButtonContent: @Composable RowScope.() -> Unit = {
    Text("确定")
}

internal val cancelOverwriteButtonContent: @Composable RowScope.() -> Unit = {
    Text("取消")
}
