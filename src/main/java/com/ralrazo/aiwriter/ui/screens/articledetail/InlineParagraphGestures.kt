/*
 * Follows the first pointer of each gesture until it lifts or leaves the touch slop, and calls
 * showIme only when it lifts inside the slop.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * 仅响应手势，不做拖拽选区。手指未动且抬起 → 拉起输入法。
 */
internal suspend fun PointerInputScope.detectInlineTapOrMove(showIme: () -> Unit) {
    awaitEachGesture {
        // Passing requireUnconsumed = false lets a press that another handler already consumed
        // still start the gesture.
        val down = awaitFirstDown(requireUnconsumed = false)

        // 记录起始位置，用于判断是否发生拖拽
        val startDownPosition = down.position
        val touchSlop = viewConfiguration.touchSlop

        var didUp = false
        var didTouchSlop = false

        do {
            val event = awaitPointerEvent()
            // Only the pointer that went down first is tracked, so any other fingers are ignored.
            val dragEvent = event.changes.firstOrNull { it.id == down.id }

            // 指针丢失或超过滑动阈值 → 判定为拖拽，不使用这个手势
            if (dragEvent == null ||
                (dragEvent.position - startDownPosition).getDistance() > touchSlop
            ) {
                didTouchSlop = true
            } else if (!dragEvent.pressed && dragEvent.previousPressed) {
                didUp = true
            }
        } while (!didUp && !didTouchSlop)

        // 手指在滑动阈值容差内抬起 → 弹出输入法
        if (didUp) {
            showIme()
        }
    }
}
