/*
 * Builds the two entries of an article's dropdown menu, rename and delete, as a callable object
 * that the menu invokes with its column scope. The shared showDeleteMenuState flag is what keeps
 * the menu open. The article's id and title go to the view model, which handles each request from
 * there. Text and icon lambdas come from GeneratedArticleListScreenSingletons, so no new lambdas
 * are built for each article.
 */
package com.ralrazo.aiwriter.ui.screens.generatedarticle

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.ralrazo.aiwriter.data.model.GeneratedArticle

/**
 * Dropdown menu content for an article: rename and delete actions.
 * Both actions close the menu first.
 */
internal class GeneratedArticleMenuContent(
    private val viewModel: GeneratedArticleViewModel,
    private val article: GeneratedArticle,
    private val showDeleteMenuState: MutableState<Boolean>
) {
    /**
     * Because invoke is an operator, an instance can be called like a content lambda, as
     * menuContent(this). The scope is passed in as an argument, and with(scope) brings it into
     * scope for the body.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) = with(scope) {
        // Rename falls back to draftTitle when title is blank or only whitespace, so a title of "
        // " with draftTitle "Intro" sends "Intro".
        DropdownMenuItem(
            text = GeneratedArticleListScreenSingletons.editTitleTextLambda,
            onClick = {
                showDeleteMenuState.value = false
                viewModel.requestRename(article.id, article.title.ifBlank { article.draftTitle })
            },
            leadingIcon = GeneratedArticleListScreenSingletons.editIconLambda
        )
        // Delete passes displayTitle() rather than the rename fallback, and also sends
        // versionCount.
        DropdownMenuItem(
            text = GeneratedArticleListScreenSingletons.deleteTextLambda,
            onClick = {
                showDeleteMenuState.value = false
                viewModel.requestDelete(article.id, article.displayTitle(), article.versionCount)
            },
            leadingIcon = GeneratedArticleListScreenSingletons.deleteIconLambda
        )
    }
}
