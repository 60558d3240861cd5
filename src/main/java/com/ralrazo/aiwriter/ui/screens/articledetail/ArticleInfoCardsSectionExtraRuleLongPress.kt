/*
 * Suspends while detecting long presses on the element. Each long press triggers a long-press
 * haptic, records the press point in extraRulePressOffset in local coordinates, and sets
 * showExtraRuleMenu to true, so readers of that state see both values.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.awaitExtraRuleLongPress(
    hapticFeedback: HapticFeedback,
    extraRulePressOffset: MutableState<Offset>,
    showExtraRuleMenu: MutableState<Boolean>
) {
    detectTapGestures(
        onLongPress = { pos ->
            hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
            extraRulePressOffset.value = pos
            showExtraRuleMenu.value = true
        }
    )
}
