package com.ralrazo.aiwriter.ui.screens.generatedarticle

import androidx.compose.foundation.lazy.LazyListState

import com.ralrazo.aiwriter.data.repository.AppRepository

/**
 * Reloads articles from the cache and, after a new article was submitted for generation,
 * scrolls to the top of the list (via [AppRepository.generationSubmitCount]).
 */
suspend fun reloadAndScrollToTop(
    viewModel: GeneratedArticleViewModel,
    listState: LazyListState
) {
    // Reload runs before the check, so the list already holds the current cache when it is
    // scrolled to item 0.
    viewModel.reloadFromCache()
    if (AppRepository.generationSubmitCount > 0) {
        listState.scrollToItem(0)
        // Reset only after the scroll completes. If the coroutine is cancelled mid-scroll, the
        // count stays and the next call scrolls again.
        AppRepository.resetGenerationSubmitFlag()
    }
}
