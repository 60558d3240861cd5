package com.ralrazo.aiwriter.ui.screens.recent

import android.util.Log

import com.ralrazo.aiwriter.data.model.GeneratedArticle
import com.ralrazo.aiwriter.data.repository.AppRepository
import com.ralrazo.aiwriter.data.repository.PendingTaskRepository

/** 刷新新文章标签 **/
/**
 * 从本地数据库重新检测并刷新新文章标签
 */
suspend fun RecentGeneratedViewModel.refreshNewLabels(articlesList: List<GeneratedArticle>) {
    try {
        Log.d("RecentGenVM", "refreshNewLabels: 扫描 ${articlesList.size} 篇文章")

        val newIds = mutableSetOf<String>()
        for (article in articlesList) {
            if (AppRepository.dismissedLabelIds.contains(article.id)) continue
            // 任务类型 1：文章标签
            val task = PendingTaskRepository.getByTaskTypeAndTargetId(
                1, article.id
            )
            Log.d("RecentGenVM",
                "refreshNewLabels: article.id=${article.id}, done=${article.done}, " +
                    "task=${if (task == null) "null" else "isTouched=${task.isTouched},status=${task.status}"}")
            // Only an existing, untouched task earns a label; articles with no task get none here.
            if (task != null && task.isTouched == 0) {
                newIds.add(article.id)
            }
        }

        // Earlier labels survive a rescan while their article is still listed with done == 1 and
        // not dismissed, even if its task is now touched.
        val preservedIds = newLabelArticleIds
            .filter { it !in AppRepository.dismissedLabelIds }
            .filter { id -> articlesList.any { it.id == id && it.done == 1 } }
            .toSet()

        Log.d("RecentGenVM",
            "refreshNewLabels: 新标签文章数=${newIds.size}, ids=$newIds, 保留已设done=1标签=${preservedIds.size}")

        // On any exception the previous labels stay unchanged.
        newLabelArticleIds = newIds + preservedIds
    } catch (e: Exception) {
        Log.e("RecentGenVM", "refreshNewLabels 异常: ${e.message}", e)
    }
}
