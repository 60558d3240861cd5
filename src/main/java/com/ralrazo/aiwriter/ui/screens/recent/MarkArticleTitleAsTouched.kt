package com.ralrazo.aiwriter.ui.screens.recent

import android.util.Log

import com.ralrazo.aiwriter.data.repository.PendingTaskRepository

/**
 * 将【文章标题生成】任务标记为已触达
 */
suspend fun RecentGeneratedViewModel.markArticleTitleAsTouched(
    articleId: String
) {
    // Errors are only logged, and the caller carries on as if the mark succeeded.
    try {
        // 任务类型 3：文章标题
        PendingTaskRepository.markAsTouched(
            articleId, 3
        )
    } catch (e: Exception) {
        Log.e("RecentGenVM", "markArticleTitleAsTouched 异常: ${e.message}", e)
    }
}
