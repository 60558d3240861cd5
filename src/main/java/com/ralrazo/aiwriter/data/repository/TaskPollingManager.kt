/*
 * Polls the server for the status of locally recorded unfinished tasks. When a task finishes or
 * fails, it updates the local records and in-memory caches, then tells the user through
 * notifications, toasts, an optional vibration and a launcher badge. pollOnce drives the flow: it
 * reads the unfinished tasks, queries each one's server status, and branches on task type (0
 * sample essay, 1 generated article, 2 paragraph, 3 title). The singleton shares state between
 * calls: the context stored by init, the foreground flag, the last badge count written, and the
 * red-dot flag. Toasts and vibration do nothing until init has stored a context.
 */
package com.ralrazo.aiwriter.data.repository

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.widget.Toast
import com.ralrazo.aiwriter.data.local.entity.PendingTaskEntity
import com.ralrazo.aiwriter.data.model.GeneratedArticle
import com.ralrazo.aiwriter.data.model.SampleEssay
import com.ralrazo.aiwriter.util.BadgeHelper
import com.ralrazo.aiwriter.util.NotificationHelper
import com.ralrazo.aiwriter.util.SettingsManager
import com.ralrazo.aiwriter.util.ToastHelper
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object TaskPollingManager {
    private const val TAG = "TaskPollingMgr"

    /**
     * Invoked on every assignment to hasNewGeneration, even when the value is unchanged, and on
     * whatever thread makes the assignment.
     */
    var onRedDotChanged: ((Boolean) -> Unit)? = null

    @Volatile
    var hasNewGeneration: Boolean = false
        /**
         * The setter is private, so only this object changes the flag, and each write pushes the
         * new value to onRedDotChanged.
         */
        private set(value) {
            field = value
            onRedDotChanged?.invoke(value)
        }

    @Volatile
    private var appInForeground = false

    /**
     * -1 means no count has been written yet; because it is not 0, the first onAppForeground
     * always clears the badge.
     */
    @Volatile
    private var lastBadgeCount = -1

    @Volatile
    private var appContext: Context? = null

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    /**
     * Posts to the main looper because pollOnce may run off the main thread. The foreground check
     * is made when the post runs, not when it is queued.
     */
    private fun showToast(message: String) {
        val ctx = appContext ?: return
        Handler(ctx.mainLooper).post {
            if (appInForeground) ToastHelper.show(ctx, message)
            else Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * On failure the flag keeps its previous value and the exception is only logged.
     */
    suspend fun refreshRedDotState() {
        try {
            hasNewGeneration = PendingTaskRepository.hasUnreadGeneration()
        } catch (e: Exception) {
            Log.e(TAG, "refreshRedDotState 异常: ${e.message}", e)
        }
    }

    fun onAppForeground() {
        appInForeground = true
        // The cached count is set to 0 before the badge call, so a failing call is not retried on
        // the next foreground transition.
        if (lastBadgeCount == 0) return
        lastBadgeCount = 0
        try {
            BadgeHelper.setBadgeCount(appContext, 0)
        } catch (e: Exception) {
            Log.w(TAG, "清除桌面角标失败(不影响红点): ${e.message}")
        }
    }

    fun onAppBackground() {
        appInForeground = false
    }

    /**
     * Runs only while the app is backgrounded. If the unread count equals the last written count,
     * for example 2 and 2, no badge write happens.
     */
    suspend fun lightDesktopBadge() {
        if (appInForeground) return
        try {
            val unreadCount = PendingTaskRepository.countUnreadGenerations()
            if (unreadCount == lastBadgeCount) return
            lastBadgeCount = unreadCount
            withContext(Dispatchers.IO) {
                BadgeHelper.setBadgeCount(appContext, unreadCount)
            }
        } catch (e: Exception) {
            Log.e(TAG, "lightDesktopBadge 异常: ${e.message}", e)
        }
    }

    suspend fun clearRedDot() {
        try {
            // IDs are captured before the tasks are marked touched, so the cancel loop works on
            // the set that was unread when the call began.
            val unreadTargetIds = PendingTaskRepository.getUnreadGenerationTargetIds()
            PendingTaskRepository.markAllGenerationTasksAsTouched()
            unreadTargetIds.forEach { NotificationHelper.cancelArticleReadyNotification(it) }
            // The flag is recomputed from the repository rather than forced to false.
            refreshRedDotState()
        } catch (e: Exception) {
            Log.e(TAG, "clearRedDot 异常: ${e.message}", e)
        }
    }

    /**
     * Unlike clearRedDot, this forces the flag and the badge to zero without touching any stored
     * task; the badge call is skipped when no context is stored.
     */
    fun resetRedDot() {
        hasNewGeneration = false
        lastBadgeCount = 0
        try {
            appContext?.let { BadgeHelper.setBadgeCount(it, 0) }
        } catch (e: Exception) {
            Log.w(TAG, "重置时清除桌面角标失败: ${e.message}")
        }
        Log.d(TAG, "resetRedDot: 红点已复位，桌面角标已清除")
    }

    /**
     * Per-task server queries are not wrapped in try. An exception there ends the loop early and
     * skips the cleanup and the red-dot refresh below.
     */
    @Throws(IOException::class)
    suspend fun pollOnce() {
        val tasks = withContext(Dispatchers.IO) {
            try {
                PendingTaskRepository.getUnfinishedTasks()
            } catch (e: Exception) {
                Log.e(TAG, "获取任务列表异常: ${e.message}", e)
                // A failure to read the task list is treated as an empty list, so the poll ends at
                // the next check.
                emptyList()
            }
        }

        if (tasks.isEmpty()) return
        Log.d(TAG, "发现 ${tasks.size} 条待处理记录，开始轮询...")

        var anyNotified = false

        for (task in tasks) {
            // A null status skips the task and leaves its record for the next poll.
            val status = PendingTaskRepository.queryServerTaskStatus(task.taskType, task.targetId)
                ?: continue

            when {
                // Only records whose local status is 0 are acted on. Any other combination falls
                // through to the empty else branch and waits for a later poll.
                status.done == 1 && task.status == 0 -> {
                    withContext(Dispatchers.IO) {
                        PendingTaskRepository.markTaskCompleted(task.taskId)
                    }
                    var shouldNotify = false

                    // 范文任务
                    if (task.taskType == 0) {
                        val cached = AppRepository.getSampleEssayById(task.targetId)
                        // A missing essay title is fetched only when a cached entry exists with a
                        // blank title and the targetId parses as an Int. This happens before the
                        // notification, which reads the title again.
                        if (cached != null && cached.title.isNullOrBlank()) {
                            task.targetId.toIntOrNull()?.let { id ->
                                AppRepository.fetchArticleTitleFromNetwork(id)
                            }
                        }
                    }

                    // The cache is set to done=1 before any notification, so listeners woken by
                    // notifyTaskCompletion see the new state.
                    updateMemoryCache(task, 1, status.opType)

                    // Essay records are deleted at once. The other types keep their completed
                    // record until deleteCompletedTouched removes it. Essay completion never sets
                    // shouldNotify, so it does not raise the red dot.
                    if (task.taskType == 0) {
                        withContext(Dispatchers.IO) {
                            PendingTaskRepository.deleteByTaskTypeAndTargetId(task.taskType, task.targetId)
                        }
                        val essayTitle = essayTitle(AppRepository.getSampleEssayById(task.targetId))
                        NotificationHelper.sendEssayReadyNotification(task.targetId, essayTitle)
                        showToast("《${essayTitle}》文风已提取")
                        Log.i(TAG, "范文任务已完成，删除本地记录: targetId=${task.targetId}")
                    }

                    // 文章生成任务
                    if (task.taskType == 1) {
                        val article = AppRepository.getGeneratedArticleById(task.targetId)
                        val generatedTitle = generatedTitle(article)
                        NotificationHelper.sendArticleReadyNotification(task.targetId, generatedTitle)
                        // Only article completions update the launcher badge, and only while
                        // backgrounded.
                        lightDesktopBadge()
                        showToast("《${generatedTitle}》已生成")
                        shouldNotify = true
                    }

                    // 段落任务
                    if (task.taskType == 2) {
                        val wait = AppRepository.foregroundParagraphWaitId
                        // When the foreground page is waiting on this paragraph, the record is
                        // marked touched and the notification, toast and red dot are all skipped.
                        if (wait == task.targetId) {
                            withContext(Dispatchers.IO) {
                                PendingTaskRepository.markAsTouched(task.targetId, 2)
                            }
                            Log.i(TAG, "段落任务由详情页就地接管，跳过通知: targetId=${task.targetId}")
                        } else {
                            val gen = AppRepository.getGeneratedArticleById(task.targetId)
                            val gt = generatedTitle(gen)
                            // A null article counts as a paragraph task, not a text task.
                            val tb = gen?.isTextParagraphTask == true
                            NotificationHelper.sendParagraphReadyNotification(task.targetId, gt, tb)
                            showToast("《${gt}》${if (tb) "文本已生成" else "段落已生成"}")
                            shouldNotify = true
                        }
                    }

                    // 标题任务
                    if (task.taskType == 3) {
                        val gen = AppRepository.getGeneratedArticleById(task.targetId)
                        val gt = generatedTitle(gen)
                        NotificationHelper.sendTitleReadyNotification(task.targetId, gt)
                        showToast("《${gt}》标题已生成")
                        shouldNotify = true
                    }

                    Log.i(TAG, "任务完成: taskId=${task.taskId}, taskType=${task.taskType}, targetId=${task.targetId}")
                    // 段落任务不触发震动
                    if (task.taskType != 2) {
                        triggerVibrateIfEnabled()
                    }

                    if (shouldNotify) anyNotified = true
                }

                // A failure deletes the record and sets the cache to -2. Only types 0 and 1
                // notify, only type 1 shows a toast, and failures neither vibrate nor raise the
                // red dot.
                status.done == -2 && task.status == 0 -> {
                    withContext(Dispatchers.IO) {
                        PendingTaskRepository.deleteByTaskTypeAndTargetId(task.taskType, task.targetId)
                    }
                    updateMemoryCache(task, -2, status.opType)

                    if (task.taskType == 0) {
                        val essayTitle = essayTitle(AppRepository.getSampleEssayById(task.targetId))
                        NotificationHelper.sendEssayFailedNotification(task.targetId, essayTitle)
                    }

                    if (task.taskType == 1) {
                        val article = AppRepository.getGeneratedArticleById(task.targetId)
                        val generatedTitle = generatedTitle(article)
                        NotificationHelper.sendArticleFailedNotification(task.targetId, generatedTitle)
                        showToast("《${generatedTitle}》生成失败，可重试")
                    }

                    Log.w(TAG, "任务失败: taskId=${task.taskId}, taskType=${task.taskType}, targetId=${task.targetId}")
                }

                else -> {}
            }
        }

        // Runs after the loop so records touched during this poll are removed too; errors are
        // logged and the poll continues.
        withContext(Dispatchers.IO) {
            try {
                PendingTaskRepository.deleteCompletedTouched()
            } catch (e: Exception) {
                Log.e(TAG, "清理已完成已看记录异常: ${e.message}", e)
            }
        }

        // This only ever sets true. The refresh below then recomputes the flag from the repository
        // and may overwrite it, firing onRedDotChanged a second time.
        if (anyNotified) hasNewGeneration = true

        try {
            refreshRedDotState()
        } catch (e: Exception) {
            Log.e(TAG, "pollOnce 末 refreshRedDotState 异常: ${e.message}", e)
        }
    }

    /**
     * A null essay, null title or blank title all yield "...".
     */
    private fun essayTitle(sample: SampleEssay?): String = (sample?.title ?: "").ifBlank { "..." }

    /**
     * A title of "" with draftTitle "Draft" yields "Draft". A null title yields "..." even when
     * draftTitle is set, because ifBlank only runs on a non-null title.
     */
    private fun generatedTitle(article: GeneratedArticle?): String =
        (article?.title?.ifBlank { article?.draftTitle } ?: "").ifBlank { "..." }

    private fun triggerVibrateIfEnabled() {
        // The setting must equal exactly 1; any other value disables vibration.
        if (SettingsManager.vibrateOnComplete != 1) return
        val ctx = appContext ?: return
        try {
            val vibrator = ctx.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
            // API 26 and above use a 200 ms one-shot VibrationEffect; older versions use the
            // deprecated 200 ms call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(200)
            }
        } catch (e: Exception) {
            Log.w(TAG, "震动触发失败: ${e.message}")
        }
    }

    /**
     * opType is applied only to paragraph tasks. Types 0 and 1 are skipped when the item is not
     * cached, and unknown types update nothing.
     */
    private fun updateMemoryCache(task: PendingTaskEntity, done: Int, opType: Int? = null) {
        when (task.taskType) {
            // 范文
            0 -> {
                val cached = AppRepository.getSampleEssayById(task.targetId)
                if (cached != null) {
                    AppRepository.updateSampleEssayInCache(cached.copy(done = done))
                    Log.d(TAG, "范文缓存已更新: id=${task.targetId}, done=$done")
                }
            }
            // 生成文章
            1 -> {
                val cached = AppRepository.getGeneratedArticleById(task.targetId)
                if (cached != null) {
                    AppRepository.updateGeneratedArticleInCache(cached.copy(done = done))
                    Log.d(TAG, "生成文章缓存已更新: id=${task.targetId}, done=$done")
                }
            }
            // 段落
            2 -> {
                AppRepository.updateGeneratedArticleParagraphInCache(task.targetId, done)
                if (opType != null) {
                    AppRepository.updateGeneratedArticleParagraphOpInCache(task.targetId, opType)
                }
                Log.d(TAG, "段落缓存已更新: id=${task.targetId}, paragraphDone=$done")
            }
            // 标题
            3 -> {
                AppRepository.updateGeneratedArticleTitleDoneInCache(task.targetId, done)
                Log.d(TAG, "标题缓存已更新: id=${task.targetId}, titleDone=$done")
            }
        }

        // Called for every task type, including an unknown type or an uncached item, so listeners
        // are woken even when no cache entry changed.
        AppRepository.notifyTaskCompletion()
    }
}
