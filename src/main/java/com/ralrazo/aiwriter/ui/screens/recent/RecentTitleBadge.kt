/*
 * Shows the recommended-title badge for an article. A click marks the title as touched and then
 * opens the title dialog.
 */
package com.ralrazo.aiwriter.ui.screens.recent

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.ralrazo.aiwriter.data.model.GeneratedArticle
import com.ralrazo.aiwriter.ui.components.RecommendedTitleBadge

/** Обёртка [RecommendedTitleBadge] с [TitleDialogAction] для последних статей. */
@Composable
internal fun RecentTitleBadge(
    viewModel: RecentGeneratedViewModel,
    article: GeneratedArticle,
    animateTitleBadgeEnter: Boolean,
) {
    // Keyed on viewModel and article, the click object is reused across recompositions and rebuilt
    // only when either one changes.
    val onClick = remember(viewModel, article) { TitleDialogAction(viewModel, article) }
    RecommendedTitleBadge(
        onClick,
        animateTitleBadgeEnter,
    )
}
