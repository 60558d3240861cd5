/*
 * Collects changes to scroll-in-progress and chooses which paragraph gets the edit shortcut. While
 * a scroll runs, the shortcut index is cleared. When scrolling stops, the paragraph under the last
 * touch comes first, then the last Normal item if at the bottom, then the first Normal item if at
 * the top. A shown choice also bumps the tick, which changes even when the same index is chosen
 * again.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.snapshotFlow

/**
 * 監聽捲動狀態：捲動中隱藏快捷鍵；
 * 停止捲動時若捲動位置與最後觸控時相近且最後觸控落在段落上，則對該段落顯示快捷鍵；
 * 否則到底時顯示最後一個 Normal 段落、到頂時顯示第一個 Normal 段落的快捷鍵。
 * 首次 emit 為進入畫面，不觸發任何快捷鍵動作。
 */
internal suspend fun observeScrollForEditShortcut(
    scrollState: ScrollState,
    touchStopTolerancePx: Float,
    editShortcutIndex: MutableState<Int>,
    lastTouchDownContentY: MutableState<Float>,
    lastTouchUpScrollValue: MutableState<Int>,
    paragraphBounds: SnapshotStateMap<Int, Pair<Float, Float>>,
    touchSnapTolerancePx: Float,
    latestDisplayItems: State<List<ParaDisplayItem>>,
    boxLayoutY: MutableState<Float>,
    editShortcutShowTick: MutableState<Int>,
) {
    // The first collected value is the state at entry, not a user scroll, so it is skipped.
    var firstEmission = true
    snapshotFlow { scrollState.isScrollInProgress }.collect { inProgress ->
        if (firstEmission) {
            firstEmission = false
            return@collect
        }
        if (inProgress) {
            editShortcutIndex.value = -1
        } else {
            // With no measured viewport there is nothing to place the shortcut against.
            if (scrollState.viewportSize <= 0) return@collect
            val currentScroll = scrollState.value
            // The touch position counts only if a touch-down was recorded (non-negative) and the
            // scroll moved no more than touchStopTolerancePx since touch-up. For example, with a
            // tolerance of 8, a scroll of 500 against 505 passes, but 500 against 520 does not.
            val index = if (lastTouchDownContentY.value >= 0f &&
                kotlin.math.abs(currentScroll - lastTouchUpScrollValue.value).toFloat() <= touchStopTolerancePx
            ) {
                paragraphIndexAtContentY(
                    paragraphBounds, touchSnapTolerancePx,
                    latestDisplayItems, boxLayoutY,
                    lastTouchDownContentY.value
                )
            } else -1
            val maxScroll = scrollState.maxValue
            // A one-pixel margin at each end counts as reached. A maxValue of 0 means the content
            // does not scroll, so neither edge applies.
            val atBottom = maxScroll > 0 && currentScroll >= scrollState.maxValue - 1
            val atTop = scrollState.maxValue > 0 && currentScroll <= 1
            val lastNormalIdx = latestDisplayItems.value.indexOfLast { it.type == ParaDisplayType.Normal }
            val firstNormalIdx = latestDisplayItems.value.indexOfFirst { it.type == ParaDisplayType.Normal }
            val chosenIndex = when {
                index >= 0 -> index
                atBottom && lastNormalIdx >= 0 -> lastNormalIdx
                atTop && firstNormalIdx >= 0 -> firstNormalIdx
                else -> -1
            }
            if (chosenIndex >= 0) {
                editShortcutIndex.value = chosenIndex
                editShortcutShowTick.value = editShortcutShowTick.value + 1
            } else {
                editShortcutIndex.value = -1
            }
        }
    }
}
