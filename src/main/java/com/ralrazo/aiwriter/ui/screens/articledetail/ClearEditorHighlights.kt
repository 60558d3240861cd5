package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.runtime.MutableState

/** Resets the failure-highlight-cleared flag and deselects the paragraph. */
internal fun clearEditorHighlights(
    failureHighlightCleared: MutableState<Boolean>,
    selectedParagraphIndex: MutableState<Int>
) {
    failureHighlightCleared.value = false
    // -1 is the deselected value this function uses for the paragraph index.
    selectedParagraphIndex.value = -1
}
