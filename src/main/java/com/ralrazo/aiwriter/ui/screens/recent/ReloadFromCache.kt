/*
 * Refreshes version counts in the view model's article list by querying the repository once per
 * style found among the completed items.
 */
package com.ralrazo.aiwriter.ui.screens.recent

import com.ralrazo.aiwriter.data.model.GeneratedArticle
import com.ralrazo.aiwriter.data.repository.AppRepository

/**
 * 对已完成文章中的各风格逐个拉取版本数，大于 0 时更新对应文章的 versionCount。
 */
internal suspend fun RecentGeneratedViewModel.reloadFromCache(completedItems: List<GeneratedArticle>) {
    // Ids of zero or less are dropped and duplicates removed, so each style is fetched once.
    val distinctStyleIds = completedItems
        .map { it.generateArticleStyleId }
        .filter { it > 0 }
        .distinct()
    distinctStyleIds.forEach { styleId ->
        val versionCount = AppRepository.fetchVersionCountForStyle(styleId)
        // A count of zero or less leaves the articles unchanged.
        if (versionCount > 0) {
            // This updates every article in the list with this style id, including ones not in
            // completedItems.
            articles = articles.map {
                if (it.generateArticleStyleId == styleId) it.copy(versionCount = versionCount) else it
            }
        }
    }
}
