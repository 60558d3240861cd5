/*
 * Closes the menu via the shared flag, then asks the view model to delete the article by id,
 * display title and version count.
 */
package com.ralrazo.aiwriter.ui.screens.recent

import androidx.compose.runtime.MutableState
import com.ralrazo.aiwriter.data.model.GeneratedArticle

internal class DeleteArticleAction(
    private val viewModel: RecentGeneratedViewModel,
    private val article: GeneratedArticle,
    private val showDeleteMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showDeleteMenu.value = false
        viewModel.requestDelete(article.id, article.displayTitle(), article.versionCount)
    }
}
