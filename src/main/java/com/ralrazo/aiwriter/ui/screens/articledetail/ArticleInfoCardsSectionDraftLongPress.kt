/*
 * Waits for long presses on this pointer input's element. On each one it plays long-press haptic
 * feedback, stores the press position (in the element's local coordinates) in draftPressOffset,
 * and then sets showDraftMenu to true.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.awaitDraftLongPress(
    hapticFeedback: HapticFeedback,
    draftPressOffset: MutableState<Offset>,
    showDraftMenu: MutableState<Boolean>
) {
    detectTapGestures(
        onLongPress = { pos ->
            hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
            draftPressOffset.value = pos
            showDraftMenu.value = true
        }
    )
}
