package com.ralrazo.aiwriter.ui.screens.articledetail

import android.content.Context
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.ralrazo.aiwriter.data.model.ParagraphVersion
import com.ralrazo.aiwriter.util.ToastHelper
import kotlin.math.roundToInt

private const val PARAGRAPH_VERSION_SOURCE_AI_GENERATED = 1
private const val PARAGRAPH_VERSION_SOURCE_MANUAL_RESTORE = 3
private val HistorySwipeThreshold = 48.dp

private fun Density.swipeIntOffset(state: MutableState<Offset>): IntOffset {
    // Each axis is rounded to the nearest whole pixel, so 12.6 becomes 13.
    return IntOffset(swipeOffset(state).x.roundToInt(), swipeOffset(state).y.roundToInt())
}

private fun hideMenu(state: MutableState<Boolean>) {
    setMenuVisible(state, false)
}

@Composable
private fun ColumnScope.historyMenuItems(
    canRestore: Boolean,
    model: ArticleDetailViewModel,
    version: ParagraphVersion,
    manager: ClipboardManager,
    context: Context,
    state: MutableState<Boolean>
) {
    // Restore is offered only when canRestore is true; copy is always offered.
    if (canRestore) {
        val onRestore = remember(model, version) {
            {
                setMenuVisible(state, false)
                model.requestRestoreParagraphHistoryVersion(version.content)
            }
        }
        DropdownMenuItem(
            text = { Text("恢复到编辑") },
            onClick = onRestore
        )
    }
    val onCopy = remember(manager, version, context) {
        {
            setMenuVisible(state, false)
            manager.setText(AnnotatedString(version.content))
            ToastHelper.show(context, "本版内容已复制")
        }
    }
    DropdownMenuItem(
        text = { Text("复制本版") },
        onClick = onCopy
    )
}

// Swiping left past the threshold shows the next version, swiping right the previous one.
private fun Modifier.historySwipeGesture(viewModel: ArticleDetailViewModel): Modifier {
    // Keyed on viewModel, so a new view model restarts the gesture handler.
    return this.pointerInput(viewModel) {
        // Converted inside the pointer scope so it follows the current density; at density 2.0,
        // 48.dp is 96px, so a -100px drag shows the next version.
        val threshold = HistorySwipeThreshold.toPx()
        // Sums one gesture's horizontal movement, reset at start, end and cancel so no distance
        // carries into the next gesture.
        var totalDrag = 0f
        detectHorizontalDragGestures(
            onDragStart = {
                totalDrag = 0f
            },
            onDragEnd = {
                if (totalDrag <= -threshold) {
                    viewModel.showNextParagraphHistoryVersion()
                } else if (totalDrag >= threshold) {
                    viewModel.showPreviousParagraphHistoryVersion()
                }
                totalDrag = 0f
            },
            onDragCancel = {
                totalDrag = 0f
            },
            onHorizontalDrag = { _, dragAmount ->
                totalDrag += dragAmount
            }
        )
    }
}

/**
 * Human-readable label for the source of a paragraph version.
 * Source 2 has no label.
 */
private fun paragraphVersionSourceLabel(source: Int): String = when (source) {
    // Any source other than 1, 2 or 3, including 0 or a negative value, gets the manual-save
    // label.
    PARAGRAPH_VERSION_SOURCE_AI_GENERATED -> "采纳生成"
    2 -> ""
    PARAGRAPH_VERSION_SOURCE_MANUAL_RESTORE -> "手动恢复"
    else -> "手动保存"
}
