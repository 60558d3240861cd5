/*
 * Handles gestures on one profile item, where a long press opens its context menu at the touch
 * point and a tap opens the profile.
 */
package com.ralrazo.aiwriter.ui.screens.styleprofile

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope
import com.ralrazo.aiwriter.data.model.StyleProfile

internal suspend fun PointerInputScope.detectProfileLongPressAndTap(
    hapticFeedback: HapticFeedback,
    viewModel: StyleProfileViewModel,
    profile: StyleProfile,
    pressOffset: MutableState<Offset>,
    showMenu: MutableState<Boolean>,
    onProfileClick: (String) -> Unit,
) {
    // A long press gives haptic feedback, focuses the profile and stores the press offset before
    // showing the menu, so PressOffsetPositioner places the menu at the finger. A tap restores
    // scroll, marks the profile clicked and focuses it before passing its id on.
    detectTapGestures(
        onLongPress = { offset ->
            hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
            viewModel.focusedId = profile.id
            pressOffset.value = offset
            showMenu.value = true
        },
        onTap = {
            viewModel.triggerRestoreScroll()
            viewModel.markProfileClicked(profile.id)
            viewModel.focusedId = profile.id
            onProfileClick(profile.id)
        },
    )
}
