/*
 * Updates versionCount on all articles that share a style with the given completed articles.
 */
package com.ralrazo.aiwriter.ui.screens.generatedarticle

import com.ralrazo.aiwriter.data.model.GeneratedArticle
import com.ralrazo.aiwriter.data.repository.AppRepository

/**
 * 为已完成文章涉及的各风格拉取版本数，
 * 版本数大于 0 时更新该风格下所有文章的 versionCount
 */
suspend fun GeneratedArticleViewModel.reloadFromCache(completedItems: List<GeneratedArticle>) {
    // Style ids of 0 or below are skipped, and each duplicate style is fetched once.
    val styleIds = completedItems.map { it.generateArticleStyleId }.filter { it > 0 }.distinct()
    for (styleId in styleIds) {
        val count = AppRepository.fetchVersionCountForStyle(styleId)
        // A non-positive count changes nothing; otherwise every article of that style is updated,
        // completed or not.
        if (count > 0) {
            articles = articles.map { a ->
                if (a.generateArticleStyleId == styleId) a.copy(versionCount = count) else a
            }
        }
    }
}
