package com.ralrazo.aiwriter.ui.screens.generatedarticle

import com.ralrazo.aiwriter.data.model.GeneratedArticle
import com.ralrazo.aiwriter.data.repository.AppRepository

// Fetches the version count for each distinct style of the completed items and
// applies any positive count to the matching articles.
internal suspend fun GeneratedArticleViewModel.refreshVersionCounts(completedItems: List<GeneratedArticle>) {
    // Style ids of zero or less are skipped; distinct() means one fetch per style.
    val styleIds = completedItems.mapNotNull { it.takeIf { it.generateArticleStyleId > 0 }?.generateArticleStyleId }.distinct()
    for (styleId in styleIds) {
        val count = AppRepository.fetchVersionCountForStyle(styleId)
        // A count of zero or less leaves the existing versionCount untouched.
        if (count > 0) {
            articles = articles.map {
                if (it.generateArticleStyleId == styleId) it.copy(versionCount = count) else it
            }
        }
    }
}
