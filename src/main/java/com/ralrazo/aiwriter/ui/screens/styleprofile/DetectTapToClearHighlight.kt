/*
 * A tap inside the area using this detector clears both the highlighted profile and the focused id
 * in the view model.
 */
package com.ralrazo.aiwriter.ui.screens.styleprofile

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

private suspend fun PointerInputScope.detectTapToClearHighlight(viewModel: StyleProfileViewModel) {
    detectTapGestures(onTap = {
        viewModel.clearHighlight()
        viewModel.clearFocusedId()
    })
}
