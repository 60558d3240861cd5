package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Handle a tap gesture to show the font size menu when the body font size
 * can be switched.
 */
internal suspend fun detectFontSizeTap(
    viewModel: ArticleDetailViewModel,
    fontSizeEntryVisibleState: MutableState<Boolean>,
    fontSizeMenuRequestedState: MutableState<Boolean>,
    scope: PointerInputScope,
) {
    // This suspends for the life of the pointer input. If switching is disallowed, a tap changes
    // neither flag.
    scope.detectTapGestures(
        onTap = { _ ->
            if (viewModel.canSwitchDetailBodyFontSize) {
                fontSizeEntryVisibleState.value = true
                fontSizeMenuRequestedState.value = true
            }
        },
    )
}
