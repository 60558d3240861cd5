/*
 * Maps a double tap in this pointer input region to a request to leave paragraph editing; single
 * taps get no handler.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectDoubleTapExitParagraphEdit(
    viewModel: ArticleDetailViewModel
) {
    detectTapGestures(
        onDoubleTap = {
            viewModel.requestExitParagraphEdit()
        }
    )
}
