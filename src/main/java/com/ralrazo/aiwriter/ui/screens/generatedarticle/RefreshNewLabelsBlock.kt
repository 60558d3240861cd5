/*
 * Decides which articles carry the "new" label. An article qualifies when it is not dismissed and
 * its type-1 pending task exists with isTouched 0. Ids already labelled are kept while their
 * article is listed with done 1 and not dismissed. The union replaces newLabelArticleIds only at
 * the end, so any failure is just logged and the previous set stays.
 */
package com.ralrazo.aiwriter.ui.screens.generatedarticle

import android.util.Log
import com.ralrazo.aiwriter.data.model.GeneratedArticle
import com.ralrazo.aiwriter.data.repository.AppRepository
import com.ralrazo.aiwriter.data.repository.PendingTaskRepository

/**
 * 刷新"新"标签：从 PendingTask(任务类型 1) 的 isTouched 标记读取。
 * 1. 遍历当前文章列表，对照 PendingTask 找出 isTouched=0 的（未被用户查看过）
 * 2. 对 done=1 且未被忽略的已有标签，从当前 state 中保留
 */
suspend fun GeneratedArticleViewModel.refreshNewLabels(articlesList: List<GeneratedArticle>) {
    try {
        Log.d("GenArticleVM", "refreshNewLabels: 扫描 ${articlesList.size} 篇文章")
        // 1. 根据 PendingTask 的 isTouched 标记来决定是否显示 done 标签
        //    - isTouched=0（未被用户查看过）→ 显示完成标签
        //    - 其他情况 → 不显示
        val freshIds = articlesList.filter { article ->
            if (AppRepository.dismissedLabelIds.contains(article.id)) return@filter false
            // One repository lookup per non-dismissed article; a missing task means no fresh
            // label.
            val task = PendingTaskRepository.getByTaskTypeAndTargetId(1, article.id)
            Log.d("GenArticleVM", "refreshNewLabels: article.id=${article.id}, done=${article.done}, task=${task?.let { "isTouched=${it.isTouched},status=${it.status}" } ?: "null"}")
            // isTouched=0 → 用户还没查看过，显示标签
            if (task != null && task.isTouched == 0) {
                true
            } else {
                false
            }
        }.map { it.id }.toSet()

        // 2. 保留对已 done=1 且未被忽略的文章的新标签标记
        val preservedIds = newLabelArticleIds.filter { id ->
            !AppRepository.dismissedLabelIds.contains(id) &&
            articlesList.any { it.id == id && it.done == 1 }
        }.toSet()

        Log.d("GenArticleVM", "refreshNewLabels: 新标签文章数=${freshIds.size}, ids=$freshIds, 保留已设done=1标签=${preservedIds.size}")
        // Example: fresh {3} and old set {3, 5}, with article 5 listed and done 1, give {3, 5}; if
        // article 5 had done 0, it drops out.
        newLabelArticleIds = freshIds + preservedIds
    } catch (e: Exception) { Log.e("GenArticleVM", "refreshNewLabels 异常: ${e.message}", e) }
}
