package com.ralrazo.aiwriter.ui.screens.recent

import com.ralrazo.aiwriter.data.model.GeneratedArticle

/** Toggle фильтра по категории, если имя категории не пустое и `profileId` статьи — число. */
internal class CategoryFilterAction(
    private val article: GeneratedArticle,
    private val categoryName: String,
    private val viewModel: RecentGeneratedViewModel,
) : () -> Unit {
    override fun invoke() {
        // For example, profileId "42" gives 42, while "abc" gives null. A null result or a blank
        // category name skips the toggle.
        val profileId = article.profileId.toIntOrNull()
        if (categoryName.isNotBlank() && profileId != null) {
            viewModel.toggleCategoryFilter(categoryName, profileId)
        }
    }
}
