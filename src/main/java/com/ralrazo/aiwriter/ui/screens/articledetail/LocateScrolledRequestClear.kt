package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.runtime.MutableState

/**
 * Set the locateScrolledRequestState to no-selection (-1) when no locate
 * request is present.
 */
internal suspend fun clearLocateScrolledRequest(
    diagnoseAdviceLocate: DiagnoseAdviceLocate?,
    locateScrolledRequestState: MutableState<Long>,
) {
    // While a request is present, the stored value is kept.
    if (diagnoseAdviceLocate == null) {
        locateScrolledRequestState.value = -1L
    }
}
