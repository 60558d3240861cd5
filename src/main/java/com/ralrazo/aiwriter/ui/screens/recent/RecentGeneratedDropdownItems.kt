/*
 * Renders an article's dropdown menu entries for title suggestion, title editing and deletion.
 * Each onClick is an action object holding the article, view model and menu visibility flag, so
 * clicks reach the view model through those classes.
 */
package com.ralrazo.aiwriter.ui.screens.recent

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.ralrazo.aiwriter.data.model.GeneratedArticle

internal class RecentGeneratedDropdownItems(
    private val article: GeneratedArticle,
    private val viewModel: RecentGeneratedViewModel,
    private val showDeleteMenu: MutableState<Boolean>,
) {
    /**
     * Actions are remembered with viewModel and article as keys, so recomposition reuses them
     * until either changes; showDeleteMenu is not a key.
     */
    @Composable
    @Suppress("UNUSED_PARAMETER")
    operator fun invoke(
        dropdownMenuScope: ColumnScope,
    ) {
        // Null counts as not pending, so null or 1 enables the first item and only 0 disables it.
        val titleDone = article.titleDone
        // The first item is only enabled once the title is not marked as pending (titleDone == 0)
        DropdownMenuItem(
            text = titleSuggestionText,
            onClick = remember(viewModel, article) { RecommendTitleAction(viewModel, article, showDeleteMenu) },
            leadingIcon = titleSuggestionIcon,
            enabled = titleDone == null || titleDone != 0,
        )
        DropdownMenuItem(
            text = editTitleText,
            onClick = remember(viewModel, article) { RenameArticleAction(viewModel, article, showDeleteMenu) },
            leadingIcon = editTitleIcon,
        )
        DropdownMenuItem(
            text = deleteText,
            onClick = remember(viewModel, article) { DeleteArticleAction(viewModel, article, showDeleteMenu) },
            leadingIcon = deleteIcon,
        )
    }
}
