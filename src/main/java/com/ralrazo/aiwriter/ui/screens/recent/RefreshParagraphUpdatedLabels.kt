package com.ralrazo.aiwriter.ui.screens.recent

import android.util.Log

import com.ralrazo.aiwriter.data.model.GeneratedArticle
import com.ralrazo.aiwriter.data.repository.AppRepository
import com.ralrazo.aiwriter.data.repository.PendingTaskRepository

private const val TAG = "RecentGenVM"

internal suspend fun RecentGeneratedViewModel.refreshParagraphUpdatedLabels(
    articlesList: List<GeneratedArticle>,
) {
    // The set is assigned only at the end, so a failure is logged and the previous labels stay.
    try {
        Log.d(TAG, "refreshParagraphUpdatedLabels: 扫描 ${articlesList.size} 篇文章")
        val newLabels = mutableSetOf<String>()
        for (article in articlesList) {
            // 如果该文章的新标签已被用户关闭，跳过不恢复
            if (article.id in AppRepository.dismissedParagraphLabelIds) continue
            val task = PendingTaskRepository.getByTaskTypeAndTargetId(
                2, article.id
            )
            Log.d(TAG, "refreshParagraphUpdatedLabels: article.id=${article.id}, paragraphDone=${article.paragraphDone}, task=${if (task != null) "isTouched=${task.isTouched},status=${task.status}" else "null"}")
            // 有尚未触碰的待处理任务 → 视为新标签
            if (task != null && task.isTouched == 0) {
                // A touched task adds nothing here; such an article keeps its label only through
                // the paragraphDone rule below.
                newLabels.add(article.id)
            }
        }
        // 清除已被关闭的标签，保留已设置 paragraphDone=1 的文章标签
        val existingLabels = paragraphUpdatedArticleIds
            .filter { id ->
                !(id in AppRepository.dismissedParagraphLabelIds)
                        && articlesList.any { it.id == id && it.paragraphDone == 1 }
            }
            .toSet()
        Log.d(TAG, "refreshParagraphUpdatedLabels: 新标签文章数=${newLabels.size}, ids=${newLabels}, 保留已设paragraphDone=1标签=${existingLabels.size}")
        // The new set is the union of articles with an untouched pending task and already-labelled
        // articles with paragraphDone == 1. Dismissed ids and ids missing from articlesList are
        // dropped.
        paragraphUpdatedArticleIds = newLabels + existingLabels
    } catch (e: Exception) {
        Log.e(TAG, "refreshParagraphUpdatedLabels 异常: ${e.message}", e)
    }
}
