/*
 * On a long press in the receiving pointer area, this plays long-press haptics, stores the press
 * offset (local to that area) and sets the flag that shows the copy popup; taps do nothing here.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * 历史抽屉长按：发出震动，记录按下位置并显示「复制」浮窗。
 */
internal suspend fun PointerInputScope.detectCopyPress(
    hapticFeedback: HapticFeedback,
    copyPressOffset: MutableState<Offset>,
    showCopyMenu: MutableState<Boolean>,
) {
    detectTapGestures(
        onLongPress = { offset ->
            hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
            copyPressOffset.value = offset
            showCopyMenu.value = true
        },
    )
}
