package com.ralrazo.aiwriter.ui.screens.recent

import androidx.compose.runtime.MutableState
import com.ralrazo.aiwriter.data.model.GeneratedArticle

/**
 * Menu handler for renaming one article. It always closes the menu before sending the rename
 * request.
 */
internal class RenameArticleAction(
    private val viewModel: RecentGeneratedViewModel,
    private val article: GeneratedArticle,
    private val showDeleteMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showDeleteMenu.value = false
        // Fall back to the draft title when the article has no title yet
        viewModel.requestRename(
            article.id,
            if (article.title.isBlank()) article.draftTitle else article.title,
        )
    }
}
