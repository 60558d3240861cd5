package com.ralrazo.aiwriter.ui.screens.generatedarticle

import com.ralrazo.aiwriter.data.model.GeneratedArticle
import com.ralrazo.aiwriter.data.repository.AppRepository
import com.ralrazo.aiwriter.data.repository.PendingTaskRepository

internal suspend fun detectParagraphDoneCompletion(
    completedItems: List<GeneratedArticle>
) {
    for (article in completedItems) {
        if (!AppRepository.dismissedParagraphLabelIds.contains(article.id)) {
            try { PendingTaskRepository.ensureTaskUnread(article.id, 2) } catch (e: Exception) {}
        }
    }
}
