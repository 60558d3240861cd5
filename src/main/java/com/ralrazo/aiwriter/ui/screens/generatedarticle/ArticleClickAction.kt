package com.ralrazo.aiwriter.ui.screens.generatedarticle

import com.ralrazo.aiwriter.data.model.GeneratedArticle

/**
 * Marks the selected article as interacted with, then forwards the click to the caller.
 */
internal class ArticleClickAction(
    private val isClickable: Boolean,
    private val viewModel: GeneratedArticleViewModel,
    private val article: GeneratedArticle,
    private val onArticleClick: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        // When not clickable, the click is ignored: no state changes and the caller is not told.
        // State is updated before onArticleClick runs.
        if (isClickable) {
            viewModel.markArticleClicked(article.id)
            viewModel.markArticleAsTouched(article.id)
            viewModel.markArticleParagraphAsTouched(article.id)
            viewModel.focusedId = article.id
            onArticleClick(article.id)
        }
    }
}
