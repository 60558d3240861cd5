/*
 * Click handler that saves the list's scroll position, marks the article clicked and touched,
 * focuses it, then passes its id to the click callback.
 */
package com.ralrazo.aiwriter.ui.screens.recent

import androidx.compose.foundation.lazy.LazyListState
import com.ralrazo.aiwriter.data.model.GeneratedArticle

internal class OpenArticleAction(
    private val viewModel: RecentGeneratedViewModel,
    private val listState: LazyListState,
    private val article: GeneratedArticle,
    private val onArticleClick: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Records the first visible row index and its pixel offset before the callback runs.
        viewModel.saveScrollPosition(listState.firstVisibleItemIndex, listState.firstVisibleItemScrollOffset)
        viewModel.markArticleClicked(article.id)
        viewModel.markArticleAsTouched(article.id)
        viewModel.markArticleParagraphAsTouched(article.id)
        viewModel.focusedId = article.id
        onArticleClick(article.id)
    }
}
