package com.ralrazo.aiwriter.ui.screens.generatedarticle

import com.ralrazo.aiwriter.data.model.GeneratedArticle
import com.ralrazo.aiwriter.data.repository.AppRepository
import com.ralrazo.aiwriter.data.repository.PendingTaskRepository
import com.ralrazo.aiwriter.data.repository.TaskPollingManager
import com.ralrazo.aiwriter.util.NotificationHelper

internal suspend fun detectDoneCompletion(
    completedItems: List<GeneratedArticle>,
    model: GeneratedArticleViewModel
) {
    for (article in completedItems) {
        if (!AppRepository.dismissedLabelIds.contains(article.id)) {
            try { PendingTaskRepository.ensureTaskUnread(article.id, 1) } catch (e: Exception) {}
            val articleTitle = if (article.title.isNotBlank()) article.title else article.draftTitle
            try { NotificationHelper.sendArticleReadyNotification(article.id, articleTitle) } catch (e: Exception) {}
        }
    }
    try { TaskPollingManager.refreshRedDotState() } catch (e: Exception) {}

    // Refresh the version count of every article that shares a completed item's style
    val styleIds = completedItems.map { it.generateArticleStyleId }.filter { it > 0 }.distinct()
    for (styleId in styleIds) {
        AppRepository.fetchVersionCountForStyle(styleId).takeIf { it > 0 }?.let { versionCount ->
            model.articles = model.articles.map { a ->
                if (a.generateArticleStyleId == styleId) a.copy(versionCount = versionCount) else a
            }
        }
    }
}
