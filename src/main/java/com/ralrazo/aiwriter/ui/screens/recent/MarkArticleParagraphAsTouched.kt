package com.ralrazo.aiwriter.ui.screens.recent

import android.util.Log

import com.ralrazo.aiwriter.data.repository.PendingTaskRepository

/**
 * 将【文章生段落】任务标记为已触达
 */
suspend fun RecentGeneratedViewModel.markArticleParagraphAsTouched(
    articleId: String
) {
    // Failures are only logged and swallowed, so the caller never learns that the mark failed.
    try {
        // 任务类型 2：文章段落
        PendingTaskRepository.markAsTouched(
            articleId, 2
        )
    } catch (e: Exception) {
        Log.e("RecentGenVM", "markArticleParagraphAsTouched 异常: ${e.message}", e)
    }
}
