package com.ralrazo.aiwriter.ui.screens.generatedarticle

import android.util.Log
import com.ralrazo.aiwriter.data.repository.PendingTaskRepository
import com.ralrazo.aiwriter.data.repository.TaskPollingManager

internal suspend fun markArticleAsTouched(articleId: String) {
    try {
        PendingTaskRepository.markAsTouched(articleId, 1)
        TaskPollingManager.refreshRedDotState()
    } catch (e: Exception) {
        Log.e("GenArticleVM", "markArticleAsTouched 异常: ${e.message}", e)
    }
}
