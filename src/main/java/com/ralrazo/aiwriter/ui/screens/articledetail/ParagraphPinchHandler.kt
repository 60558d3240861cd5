/*
 * Turns two-finger vertical gestures over a column of paragraphs into edit or merge callbacks. A y
 * coordinate is mapped to a paragraph index through a map of (top, height) ranges. The modifier's
 * gesture loop tracks two touch points and fixes the paragraph pair at the first event with two
 * fingers down, reporting highlight and progress while the fingers move. Once every finger lifts,
 * it compares the final vertical gap with the starting gap: a ratio of at least 1.3 within one
 * paragraph asks for an edit, and a ratio of at most 0.7 across neighbouring paragraphs asks for a
 * merge.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput

/**
 * 检测两个段落是否满足有效的捏合→合并或捏合→编辑前置条件。
 *
 * @param idx1 第一个段落索引
 * @param idx2 第二个段落索引
 * @param displayItems 显示项列表
 * @return true 如果满足捏合→合并或编辑的前置条件，false 否则
 */
private fun isValidPinchPair(
    idx1: Int,
    idx2: Int,
    displayItems: List<ParaDisplayItem>
): Boolean {
    // Equal indices pass as well as neighbours, because the caller's flags decide whether edit or
    // merge applies; for example, Normal items 4 and 5 pass, while 4 and 6 fail, as does -1.
    return idx1 >= 0 && idx2 >= 0 &&
            displayItems.getOrNull(idx1)?.type == ParaDisplayType.Normal &&
            displayItems.getOrNull(idx2)?.type == ParaDisplayType.Normal &&
            (idx1 == idx2 || kotlin.math.abs(idx1 - idx2) == 1)
}

/**
 * 根据Y坐标查找对应的段落索引
 */
fun findParagraphIndex(
    y: Float,
    bounds: Map<Int, Pair<Float, Float>>
): Int {
    // Each range is half-open, [top, top + height), and the first matching entry in map order
    // wins; with bounds {0:(0,100), 1:(100,50)}, y=100 gives 1 and y=150 gives -1.
    return bounds.entries.firstOrNull { (_, range) ->
        y >= range.first && y < range.first + range.second
    }?.key ?: -1
}

private const val PINCH_RATIO_THRESHOLD = 0.3f

/** 合并段落检测：两段绝对距离比例 ≤ 此值 → 捏合合并 */
private const val PINCH_IN_MAX_RATIO = 0.7f

/** 编辑段落检测：两段绝对距离比例 ≥ 此值 → 双指拉伸编辑 */
private const val PINCH_OUT_MIN_RATIO = 1.3f

/**
 * 通用双指竖直捏合手势检测 Modifier：
 * - 同段落 + editEnabled + 移动距离比例 ≥ PINCH_OUT_MIN_RATIO → 通过 onEditParagraph 编辑
 * - 相邻段落 + mergeEnabled + 移动距离比例 ≤ PINCH_IN_MAX_RATIO → 通过 onMergeParagraphs 合并
 * 过程中通过 onPinchHighlight 实时高亮参与捏合的段落，结束时通过 onPinchHighlightClear 清除。
 *
 * @param paragraphBounds 段落索引 → (top, height) 的映射
 * @param displayItems 当前展示的段落列表
 * @param enabled 是否启用整个捏合手势
 * @param editEnabled 是否允许编辑同一段落（关闭时同段落捏合不触发编辑）
 * @param mergeEnabled 是否允许合并相邻段落（关闭时相邻捏合不生效）
 * @param onEditParagraph 编辑段落回调 (paragraphText, paragraphIndex)
 * @param onMergeParagraphs 合并段落回调 (upperText, lowerText, upperIndex)
 * @param onPinchHighlight 捏合过程中实时更新高亮段落索引
 * @param onPinchHighlightClear 捏合结束时清除高亮
 * @param onPinchProgress 捏合进行中实时上报起始/当前绝对距离及捏合点。
 *   参数为 null 表示清除进度（无效捏合对或手指抬起时）。
 */
@Composable
fun Modifier.detectParagraphPinch(
    paragraphBounds: Map<Int, Pair<Float, Float>>,
    displayItems: List<ParaDisplayItem>,
    enabled: Boolean = true,
    editEnabled: Boolean = true,
    mergeEnabled: Boolean = true,
    onEditParagraph: (text: String, index: Int) -> Unit,
    onMergeParagraphs: (upperText: String, lowerText: String, upperIndex: Int) -> Unit,
    onPinchHighlight: (Set<Int>) -> Unit,
    onPinchHighlightClear: () -> Unit,
    onPinchProgress: ((PinchProgressState?) -> Unit)? = null
): Modifier {
    // The block restarts only when one of these five keys changes, and the callbacks it calls are
    // the ones captured at its last start.
    return this.pointerInput(paragraphBounds, displayItems, enabled, editEnabled, mergeEnabled) {
        // When disabled, no events are read or consumed, so other handlers see the whole gesture.
        if (!enabled) return@pointerInput
        awaitEachGesture {
            // A down that another handler already consumed still starts tracking.
            val firstDown = awaitFirstDown(requireUnconsumed = false)
            var firstX = firstDown.position.x
            var firstY = firstDown.position.y
            // NaN marks that no second point has been seen yet; the single-finger branch checks
            // it.
            var secondX = Float.NaN
            var secondY = Float.NaN
            // This is the vertical gap at the first two-finger event, and it stays fixed for the
            // rest of the gesture.
            var startDist = 0f
            var isPinching = false
            var trackedIdx1 = -1
            var trackedIdx2 = -1

            // ---- 第一阶段：追踪双指位置，检测是否进入捏合 ----
            var pinchMoveCount = 0
            // The loop ends when no pointer is pressed, or earlier when more than 30 single-finger
            // events pass without a pinch starting.
            while (true) {
                val event = awaitPointerEvent()
                val pressed = event.changes.filter { it.pressed }
                if (pressed.isEmpty()) break

                if (pressed.size >= 2) {
                    // Sorting by y makes first* always the upper finger and second* the lower one,
                    // whichever finger touched first.
                    val sorted = pressed.sortedBy { it.position.y }
                    firstX = sorted[0].position.x
                    firstY = sorted[0].position.y
                    secondX = sorted[1].position.x
                    secondY = sorted[1].position.y

                    // The indices and start gap are taken only once, so later moves never change
                    // which paragraphs take part.
                    if (!isPinching) {
                        trackedIdx1 = findParagraphIndex(firstY, paragraphBounds)
                        trackedIdx2 = findParagraphIndex(secondY, paragraphBounds)
                        startDist = kotlin.math.abs(firstY - secondY)
                        isPinching = true
                        // 仅在允许合并且为相邻的普通段落时才显示高亮
                        if (mergeEnabled &&
                            trackedIdx1 >= 0 && trackedIdx2 >= 0 &&
                            displayItems.getOrNull(trackedIdx1)?.type == ParaDisplayType.Normal &&
                            displayItems.getOrNull(trackedIdx2)?.type == ParaDisplayType.Normal &&
                            kotlin.math.abs(trackedIdx1 - trackedIdx2) == 1
                        ) {
                            // This initial highlight covers only a merge candidate; a
                            // same-paragraph edit is shown only through progress reports.
                            onPinchHighlight(setOf(trackedIdx1, trackedIdx2))
                        }
                    }
                    // ---- 实时捏合进度反馈 ----
                    if (onPinchProgress != null && isPinching) {
                        // The edit flag governs same-index pairs and the merge flag governs
                        // different ones, while isValidPinchPair rejects -1, non-Normal and
                        // non-adjacent pairs.
                        val isValidForPinch = (trackedIdx1 == trackedIdx2 && editEnabled) ||
                                (trackedIdx1 != trackedIdx2 && mergeEnabled)
                        if (isValidForPinch && isValidPinchPair(trackedIdx1, trackedIdx2, displayItems)) {
                            // 去重：同段落指只高亮该段落一次
                            val highlightSet = if (trackedIdx1 == trackedIdx2) {
                                setOf(trackedIdx1)
                            } else {
                                setOf(trackedIdx1, trackedIdx2)
                            }
                            // The last value is the live gap; for example, a start of 200 and a
                            // current gap of 120 shows a pinch in.
                            onPinchProgress(
                                PinchProgressState(
                                    highlightSet,
                                    firstX,
                                    firstY,
                                    secondX,
                                    secondY,
                                    startDist,
                                    kotlin.math.abs(firstY - secondY)
                                )
                            )
                        } else {
                            // 无效捏合对：清除进度
                            onPinchProgress(null)
                        }
                    }
                    // Two-finger events reset the count, so the 30-event limit only counts
                    // consecutive single-finger events.
                    pinchMoveCount = 0
                } else if (pressed.size == 1) {
                    // 单指：按距离判断更新的是哪一个触点
                    val change = pressed[0]
                    // A lone finger updates whichever stored point is nearer in y; for example,
                    // with first 100 and second 300, a finger at 280 updates second, and before
                    // any second point exists, first is always updated.
                    if (!secondY.isNaN() &&
                        kotlin.math.abs(change.position.y - secondY) < kotlin.math.abs(change.position.y - firstY)
                    ) {
                        secondX = change.position.x
                        secondY = change.position.y
                    } else {
                        firstX = change.position.x
                        firstY = change.position.y
                    }
                    pinchMoveCount++
                }

                // Once pinching, even single-finger events are consumed, so handlers underneath do
                // not react to the rest of the gesture.
                if (isPinching || pressed.size >= 2) {
                    pressed.forEach { it.consume() }
                }

                // 未进入捏合且单指移动次数过多，不是双指操作
                if (!isPinching && pinchMoveCount > 30) break
            }

            // 手指抬起后清除进度
            onPinchProgress?.invoke(null)
            // The highlight is cleared at the end of every gesture, including ones that never
            // became a pinch.
            onPinchHighlightClear()

            // Single-finger gestures end here without any action.
            if (!isPinching) return@awaitEachGesture

            // ---- 第二阶段：捏合结束，计算距离比例判定动作 ----
            val idx1 = trackedIdx1
            // If the upper finger started outside every paragraph, no action is taken.
            if (idx1 < 0) return@awaitEachGesture

            // 最后一次上报的位置就是终点
            val endSecondY = if (secondY.isNaN()) firstY else secondY
            // The last stored positions may have been moved by the remaining finger after the
            // other one lifted.
            val finalAbsDist = kotlin.math.abs(firstY - endSecondY)
            // The floor of 1 avoids dividing by zero when both fingers started at the same y.
            val totalDist = startDist.coerceAtLeast(1f)
            // For example, with a start of 200, an end of 280 gives 1.4 and an edit, an end of 120
            // gives 0.6 and a merge, and an end of 200 gives 1.0 and no action.
            val distRatio = finalAbsDist / totalDist
            val item1IsNormal = displayItems.getOrNull(idx1)?.type == ParaDisplayType.Normal
            val idx2 = trackedIdx2
            val item2IsNormal = idx2 >= 0 && displayItems.getOrNull(idx2)?.type == ParaDisplayType.Normal

            // Edit needs both fingers to have started in the same Normal paragraph, so checking
            // item2 is not needed here.
            if (editEnabled && distRatio >= PINCH_OUT_MIN_RATIO && idx1 == idx2 && item1IsNormal) {
                // 同段落拉伸 → 编辑
                onEditParagraph(displayItems[idx1].text, idx1)
            } else if (mergeEnabled &&
                       distRatio <= PINCH_IN_MAX_RATIO &&
                       kotlin.math.abs(idx1 - idx2) == 1 &&
                       item1IsNormal && item2IsNormal) {
                // 相邻段落捏合 → 合并
                val upperIdx = minOf(idx1, idx2)
                // Upper and lower follow index order, not finger order.
                val lowerIdx = maxOf(idx1, idx2)
                val upperText = displayItems[upperIdx].text
                val lowerText = displayItems[lowerIdx].text
                // The merged result is reported under the upper index.
                onMergeParagraphs(upperText, lowerText, upperIdx)
            }
        }
    }
}
