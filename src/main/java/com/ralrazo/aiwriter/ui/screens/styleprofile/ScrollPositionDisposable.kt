package com.ralrazo.aiwriter.ui.screens.styleprofile

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

/**
 * Stores the list's scroll position in the view model when the effect is disposed.
 */
class ScrollPositionDisposable(
    public val viewModel: StyleProfileViewModel,
    public val listState: State<LazyListState>
) : DisposableEffectResult {
    /**
     * Reads the position when the effect is disposed, so the last scroll state is saved.
     */
    public override fun dispose() {
        viewModel.saveScrollPosition(listState.value.firstVisibleItemIndex, listState.value.firstVisibleItemScrollOffset)
    }
}
