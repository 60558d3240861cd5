package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Clear the paragraph selection and the pinch highlights while a locate
 * request is present.
 */
internal suspend fun CoroutineScope.clearLocateHighlights(
    diagnoseAdviceLocate: DiagnoseAdviceLocate?,
    selectedParagraphIndexState: MutableState<Int>,
    pinchHighlightedIndicesState: MutableState<Set<Int>>,
) {
    // A null request leaves the selection and pinch highlights as they are.
    if (diagnoseAdviceLocate != null) {
        selectedParagraphIndexState.value = -1
        pinchHighlightedIndicesState.value = emptySet()
    }
}
