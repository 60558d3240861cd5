/*
 * Closes the delete menu, then asks the view model for a title recommendation.
 */
package com.ralrazo.aiwriter.ui.screens.recent

import androidx.compose.runtime.MutableState
import com.ralrazo.aiwriter.data.model.GeneratedArticle

/** Скрывает меню и запрашивает рекомендацию заголовка для статьи. */
internal class RecommendTitleAction(
    private val viewModel: RecentGeneratedViewModel,
    private val article: GeneratedArticle,
    private val showDeleteMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showDeleteMenu.value = false
        // Passes the article id together with its titleDone value read at click time.
        viewModel.requestRecommendTitle(article.id, article.titleDone)
    }
}
