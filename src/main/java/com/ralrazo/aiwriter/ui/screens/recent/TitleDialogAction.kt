package com.ralrazo.aiwriter.ui.screens.recent

import com.ralrazo.aiwriter.data.model.GeneratedArticle

/**
 * Помечает заголовок статьи как `touched` и открывает диалог рекомендаций заголовков.
 */
internal class TitleDialogAction(
    private val viewModel: RecentGeneratedViewModel,
    private val article: GeneratedArticle,
) : () -> Unit {
    override fun invoke() {
        // Marks the title as touched before the dialog opens, both by article.id.
        viewModel.markArticleTitleAsTouched(article.id)
        viewModel.openTitleDialog(article.id)
    }
}
