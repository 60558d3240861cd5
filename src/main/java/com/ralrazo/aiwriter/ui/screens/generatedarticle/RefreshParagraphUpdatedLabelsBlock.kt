/*
 * Applies the same rule as the "new" label, but reads type-2 pending tasks, checks
 * dismissedParagraphLabelIds and paragraphDone, and writes paragraphUpdatedArticleIds. The set is
 * replaced only after both parts succeed; an exception is logged and the old set stays.
 */
package com.ralrazo.aiwriter.ui.screens.generatedarticle

import android.util.Log
import com.ralrazo.aiwriter.data.model.GeneratedArticle
import com.ralrazo.aiwriter.data.repository.AppRepository
import com.ralrazo.aiwriter.data.repository.PendingTaskRepository

/**
 * 刷新"已更新"标签：从 PendingTask(任务类型 2) 的 isTouched 标记读取。
 * 逻辑与"新"标签一致，但基于 paragraphDone 字段
 */
suspend fun GeneratedArticleViewModel.refreshParagraphUpdatedLabels(articlesList: List<GeneratedArticle>) {
    try {
        Log.d("GenArticleVM", "refreshParagraphUpdatedLabels: 扫描 ${articlesList.size} 篇文章")
        val freshIds = articlesList.filter { article ->
            if (AppRepository.dismissedParagraphLabelIds.contains(article.id)) return@filter false
            // A null task, or any isTouched other than 0, keeps the article out of the fresh set.
            val task = PendingTaskRepository.getByTaskTypeAndTargetId(2, article.id)
            Log.d("GenArticleVM", "refreshParagraphUpdatedLabels: article.id=${article.id}, paragraphDone=${article.paragraphDone}, task=${task?.let { "isTouched=${it.isTouched},status=${it.status}" } ?: "null"}")
            // isTouched=0 → 用户还没查看过，显示标签
            if (task != null && task.isTouched == 0) true else false
        }.map { it.id }.toSet()

        // Earlier ids survive only while their article is still in articlesList with paragraphDone
        // 1; ids of articles no longer listed are dropped.
        val preservedIds = paragraphUpdatedArticleIds.filter { id ->
            !AppRepository.dismissedParagraphLabelIds.contains(id) &&
            articlesList.any { it.id == id && it.paragraphDone == 1 }
        }.toSet()

        Log.d("GenArticleVM", "refreshParagraphUpdatedLabels: 新标签文章数=${freshIds.size}, ids=$freshIds, 保留已设paragraphDone=1标签=${preservedIds.size}")
        paragraphUpdatedArticleIds = freshIds + preservedIds
    } catch (e: Exception) { Log.e("GenArticleVM", "refreshParagraphUpdatedLabels 异常: ${e.message}", e) }
}
