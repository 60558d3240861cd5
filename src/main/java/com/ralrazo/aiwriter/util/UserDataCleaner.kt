/*
 * Clears the local, user-specific business data of the app in a fixed sequence, from a single
 * suspend entry point. The background polling service is stopped first, and then each store is
 * emptied: task tables, notice and feedback tables, in-memory caches, share and picker state, user
 * settings keys, histories, extracted points and diagnose results. After that, business
 * notifications are cancelled and the red-dot indicators are reset. Failures in the guarded steps
 * are only logged, so the sequence keeps going; the unguarded calls are not wrapped, and an
 * exception from one of them ends the function before the later steps run.
 */
package com.ralrazo.aiwriter.util

import android.content.Context
import android.util.Log
import com.ralrazo.aiwriter.MaterialPickerState
import com.ralrazo.aiwriter.PollingService
import com.ralrazo.aiwriter.ShareDataHolder
import com.ralrazo.aiwriter.data.repository.AppRepository
import com.ralrazo.aiwriter.data.repository.DiagnoseReportRepository
import com.ralrazo.aiwriter.data.repository.ExtractPointsRepository
import com.ralrazo.aiwriter.data.repository.FeedbackPollingManager
import com.ralrazo.aiwriter.data.repository.MaterialRepository
import com.ralrazo.aiwriter.data.repository.ParagraphHistoryRepository
import com.ralrazo.aiwriter.data.repository.PendingTaskRepository
import com.ralrazo.aiwriter.data.repository.RecentlyBrowsedRepository
import com.ralrazo.aiwriter.data.repository.SystemNoticePollingManager
import com.ralrazo.aiwriter.data.repository.TaskPollingManager

/**
 * 用户业务数据清理。
 *
 * 清空本地任务表、通知/反馈缓存表、内存 Repository 缓存、用户业务 SP 键、
 * 浏览历史、段落历史版本、提取要点记录、问题检测结果，并取消业务通知、复位红点；
 * 保留 DID 与设备级配置。
 */
object UserDataCleaner {

    private const val TAG = "UserDataCleaner"

    /**
     * 一次性清空本地用户业务数据。**不可逆**。
     *
     * 先停止轮询服务，再清理各类本地数据；单个持久化表清理失败只记录日志，不影响后续步骤。
     */
    suspend fun clearUserBusinessData(context: Context) {
        // ===== Step 1: 先停掉后台轮询服务 =====
        try {
            // Polling stops before any table is touched, and a failure here is only logged, so
            // clearing still goes ahead.
            PollingService.stop(context)
        } catch (e: Exception) {
            Log.w(TAG, "停止轮询服务异常: ${e.message}")
        }

        // ===== Step 2: 清空任务表 =====
        try {
            // Each persistent-table step has its own try/catch, so one failed table does not keep
            // the next table from being cleared.
            PendingTaskRepository.deleteAllTasks()
        } catch (e: Exception) {
            Log.w(TAG, "清空任务表异常: ${e.message}")
        }

        // ===== Step 3: 清空通知 / 反馈本地缓存表 =====
        try {
            AppRepository.clearNoticeFeedbackDb()
        } catch (e: Exception) {
            Log.w(TAG, "清空通知/反馈缓存表异常: ${e.message}")
        }

        // ===== Step 4: 清空所有内存 Repository / 缓存 =====
        AppRepository.clearAllUserCaches()
        // This step and the in-memory, settings and history steps up to Step 8 have no try/catch,
        // so an exception from any of them propagates to the caller.
        MaterialRepository.clearCache()

        // ===== Step 5: 清空 ShareDataHolder 临时数据 =====
        ShareDataHolder.pendingTitle = null
        // Both pending share fields are reset, so a cleared session leaves no half-shared title or
        // content behind.
        ShareDataHolder.pendingContent = null

        // ===== Step 6: 清空 MaterialPickerState 选择状态 =====
        MaterialPickerState.clear()

        // ===== Step 7: 清用户业务 SP 键 =====
        SettingsManager.clearUserBusinessKeys()

        // ===== Step 8: 清空浏览历史 =====
        RecentlyBrowsedRepository.clearAll()

        // ===== Step 9: 清空段落历史版本 =====
        try {
            // This step and the extracted-points and diagnose-report steps after it are each
            // guarded separately and only logged on failure.
            ParagraphHistoryRepository.clearAll()
        } catch (e: Exception) {
            Log.w(TAG, "清空段落历史版本表异常: ${e.message}")
        }

        // ===== Step 10: 清空提取要点记录 =====
        try {
            ExtractPointsRepository.clearAll()
        } catch (e: Exception) {
            Log.w(TAG, "清空提取要点记录表异常: ${e.message}")
        }

        // ===== Step 10b: 清空问题检测结果 =====
        try {
            DiagnoseReportRepository.clearAll()
        } catch (e: Exception) {
            Log.w(TAG, "清空问题检测结果表异常: ${e.message}")
        }

        // ===== Step 11: 取消业务系统通知，并清空未处理信号 =====
        NotificationHelper.cancelAllBusinessNotifications()
        // Notifications are cancelled before pending signals are cleared, and both happen after
        // the data they refer to is gone.
        NotificationHelper.clearPendingSignals()

        // ===== Step 12: 重置三大轮询的红点状态 =====
        TaskPollingManager.resetRedDot()
        // The task poller uses resetRedDot, while the notice and feedback pollers use clearRedDot.
        SystemNoticePollingManager.clearRedDot()
        FeedbackPollingManager.clearRedDot()

        // The success log is written whenever control reaches the end, even if guarded steps above
        // failed and logged a warning.
        Log.i(TAG, "用户业务数据已全部清空（保留 DID 与设备级配置）")
    }
}
