/*
 * Writes starting values into four shared Compose states: both new-paragraph positions become
 * zero, the old position -1, and visibility true.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.runtime.MutableState

internal fun resetParagraphState(viewModel: ArticleDetailViewModel, newParagraphY: MutableState<Float>, newParagraphBottomY: MutableState<Float>, oldParagraphY: MutableState<Float>, newParagraphVisible: MutableState<Boolean>) {
    // Reset paragraph animation state, unless a pending paragraph is present.
    if (!viewModel.hasPendingParagraph) {
        newParagraphY.value = 0f
        newParagraphBottomY.value = 0f
        oldParagraphY.value = -1f
        newParagraphVisible.value = true
    }
}
