package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.unit.Density

/** 视口顶部所在段落的下标（段落边界为相对正文 Box 的 (top, height)）；没有段落时为 -1。 */
internal fun viewportTopParagraphIndex(
    scrollState: ScrollState,
    paragraphBounds: SnapshotStateMap<Int, Pair<Float, Float>>,
    boxLayoutY: MutableState<Float>,
): Int {
    val viewportTop = scrollState.value - boxLayoutY.value
    return paragraphBounds.entries.sortedBy { it.key }
        .firstOrNull { (_, b) -> b.first + b.second > viewportTop }?.key ?: -1
}

/** 内容坐标 [contentY] 处的 Normal 段落下标（上下各放宽 [tolerancePx]）；不在段落上时为 -1。 */
internal fun paragraphIndexAtContentY(
    paragraphBounds: SnapshotStateMap<Int, Pair<Float, Float>>,
    tolerancePx: Float,
    displayItems: State<List<ParaDisplayItem>>,
    boxLayoutY: MutableState<Float>,
    contentY: Float,
): Int {
    val y = contentY - boxLayoutY.value
    return paragraphBounds.entries.sortedBy { it.key }.firstOrNull { (idx, b) ->
        displayItems.value.getOrNull(idx)?.type == ParaDisplayType.Normal &&
            y >= b.first - tolerancePx && y < b.first + b.second + tolerancePx
    }?.key ?: -1
}

/**
 * 进出插入模式时的滚动补偿。插入位只出现在锚点段落之后，锚点之上的布局不变，
 * 因此只需在退出时丢弃尚未派发的余量（见 [dispatchInsertModeScroll]）。
 */
internal fun compensateInsertModeScroll(
    viewModel: ArticleDetailViewModel,
    density: Density,
    scrollState: ScrollState,
    insertModeScrollRemainder: MutableState<Float>,
    anchorParagraphIndex: Int,
    entering: Boolean,
) {
    if (!entering) insertModeScrollRemainder.value = 0f
}
