package com.ralrazo.aiwriter.ui.screens.generatedarticle

import android.util.Log
import com.ralrazo.aiwriter.data.repository.PendingTaskRepository

internal suspend fun markArticleParagraphAsTouched(articleId: String) {
    try {
        PendingTaskRepository.markAsTouched(articleId, 2)
    } catch (e: Exception) {
        Log.e("GenArticleVM", "markArticleParagraphAsTouched 异常: ${e.message}", e)
    }
}
