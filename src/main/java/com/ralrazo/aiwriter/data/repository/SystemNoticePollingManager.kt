/*
 * Polls the server once per call for notices newer than the largest notice id stored in settings,
 * and keeps one process-wide flag for the red dot. Listeners hear only real changes to the flag.
 * Client errors, server errors and thrown exceptions just log and leave the flag as it was.
 * clearRedDot resets the flag locally and leaves the stored id unchanged.
 */
package com.ralrazo.aiwriter.data.repository

import android.util.Log
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.network.RetrofitClient
import com.ralrazo.aiwriter.util.SettingsManager

/**
 * 系统公告轮询管理器
 * 维护全局红点状态
 */
object SystemNoticePollingManager {
    private const val TAG = "NoticePollingMgr"

    @Volatile var hasNewNotice: Boolean = false
        private set(value) {
            // With this guard, repeated polls with the same answer notify once: two successive
            // hasNew=1 results invoke the listener only on the first.
            if (field != value) {
                field = value
                onNewNoticeChanged?.invoke(value)
            }
        }

    /**
     * Called on whichever thread assigns the flag, such as the coroutine running pollOnce.
     */
    var onNewNoticeChanged: ((Boolean) -> Unit)? = null

    suspend fun pollOnce() {
        try {
            val lastId = SettingsManager.maxSeenNoticeId
            Log.d(TAG, "pollOnce: last_id=$lastId")
            val result = RetrofitClient.safeApiCall {
                RetrofitClient.apiService.checkNewNotices(lastId)
            }
            when (result) {
                is NetworkResult.Success -> {
                    // Only the integer 1 counts as new, so 0 or any other value clears the flag.
                    val newVal = result.data.hasNew == 1
                    hasNewNotice = newVal
                    Log.d(TAG, "pollOnce 完成: hasNew=$newVal")
                }
                is NetworkResult.ClientError -> Log.w(TAG, "pollOnce 客户端错误: ${result.message}")
                is NetworkResult.ServerError -> Log.w(TAG, "pollOnce 服务端错误: ${result.message}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "pollOnce 异常: ${e.message}", e)
        }
    }

    fun clearRedDot() {
        hasNewNotice = false
        Log.d(TAG, "clearRedDot: 红点已清除")
    }
}
