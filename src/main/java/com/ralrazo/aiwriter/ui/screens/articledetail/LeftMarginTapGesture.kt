/*
 * Sends the vertical pixel offset of each single tap in this region to the view model; the x
 * coordinate is dropped.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectLeftMarginTap(
    viewModel: ArticleDetailViewModel
) {
    detectTapGestures(
        onTap = { offset ->
            viewModel.notifyEditorLeftMarginTap(offset.y)
        }
    )
}
