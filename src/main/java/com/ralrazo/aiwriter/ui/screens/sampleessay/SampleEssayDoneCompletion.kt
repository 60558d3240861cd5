/*
 * For each completed essay, deletes leftover pending-task records of type 0 with that essay's id
 * and posts a ready notification.
 */
package com.ralrazo.aiwriter.ui.screens.sampleessay

import com.ralrazo.aiwriter.data.model.SampleEssay
import com.ralrazo.aiwriter.data.repository.PendingTaskRepository
import com.ralrazo.aiwriter.util.NotificationHelper

/** DONE 补齐：删除该 essay 下遗留的 DB 任务记录 + 投递完成通知。 */
internal suspend fun detectDoneCompletion(completedItems: List<SampleEssay>) {
    for (essay in completedItems) {
        // Each step swallows its own failure, so one error never skips the notification or the
        // remaining essays.
        try { PendingTaskRepository.deleteByTaskTypeAndTargetId(0, essay.id) } catch (_: Exception) {}
        try { NotificationHelper.sendEssayReadyNotification(essay.id, essay.title) } catch (_: Exception) {}
    }
}
