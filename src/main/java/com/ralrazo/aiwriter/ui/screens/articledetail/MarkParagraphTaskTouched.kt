/*
 * Marks the article's pending task with type 2 as touched through PendingTaskRepository and drops
 * any exception thrown.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import com.ralrazo.aiwriter.data.repository.PendingTaskRepository

/**
 * 将该稿件的待处理任务标记为已处理（markAsTouched，类型 2），异常忽略。
 */
internal suspend fun markParagraphTaskTouched(articleId: String) {
    try {
        PendingTaskRepository.markAsTouched(articleId, 2)
    } catch (_: Exception) {
    }
}
