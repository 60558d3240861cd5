package com.ralrazo.aiwriter.ui.screens.styleprofile

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult

/**
 * Stores the list's scroll position in the view model when the effect is disposed.
 */
class ScrollPositionDisposable(
    public val viewModel: StyleProfileViewModel,
    public val listState: LazyListState
) : DisposableEffectResult {
    /**
     * Reads the position when the effect is disposed, so the last scroll state is saved.
     */
    public override fun dispose() {
        viewModel.saveScrollPosition(listState.firstVisibleItemIndex, listState.firstVisibleItemScrollOffset)
    }
}
