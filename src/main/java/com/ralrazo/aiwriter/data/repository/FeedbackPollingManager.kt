/*
 * Keeps one process-wide flag that says whether new feedback replies exist. pollOnce asks the
 * server using the stored highest feedback id and sets the flag from its answer, and clearRedDot
 * resets the flag. Both paths go through setHasNewFeedback, which calls onNewFeedbackChanged only
 * when the value actually flips.
 */
package com.ralrazo.aiwriter.data.repository

import android.util.Log
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.network.RetrofitClient
import com.ralrazo.aiwriter.data.network.dto.FeedbackNewCheckResponse
import com.ralrazo.aiwriter.util.SettingsManager

/**
 * 反馈轮询管理器（全局单例）
 */
object FeedbackPollingManager {
    private const val TAG = "FeedbackPollingMgr"

    val hasNewFeedback: Boolean get() = newFeedback

    // ── 状态 ──────────────────────────────────────────────────────────────────
    @kotlin.concurrent.Volatile
    private var newFeedback = false

    /** 外部监听 hasNewFeedback 变化 */
    var onNewFeedbackChanged: ((Boolean) -> Unit)? = null

    private fun setHasNewFeedback(value: Boolean) {
        // Repeated polls that return the same answer do not notify the listener again; the
        // callback runs on the caller's thread.
        if (newFeedback != value) {
            newFeedback = value
            onNewFeedbackChanged?.invoke(value)
        }
    }

    // ── 单次查新 ──────────────────────────────────────────────────────────────

    /**
     * 立即执行一次新回复检查。
     */
    suspend fun pollOnce() {
        try {
            val lastId = SettingsManager.maxFeedbackId
            Log.d(TAG, "pollOnce: last_id=$lastId")
            when (val result = RetrofitClient.safeApiCall<FeedbackNewCheckResponse> { RetrofitClient.apiService.checkNewFeedback(lastId) }) {
                is NetworkResult.Success -> {
                    // Only 1 counts as new; any other value clears the flag.
                    val hasNew = result.data.hasNew == 1
                    setHasNewFeedback(hasNew)
                    Log.d(TAG, "pollOnce 完成: hasNew=$hasNew")
                }
                is NetworkResult.ClientError -> Log.w(TAG, "pollOnce 客户端错误: ${result.message}")
                is NetworkResult.ServerError -> Log.w(TAG, "pollOnce 服务端错误: ${result.message}")
            }
        } catch (e: Exception) {
            // Exceptions are logged here rather than thrown to the caller.
            Log.e(TAG, "pollOnce 异常: ${e.message}", e)
        }
    }

    // ── 清除红点 ──────────────────────────────────────────────────────────────

    /** 清除红点状态 */
    fun clearRedDot() {
        setHasNewFeedback(false)
        Log.d(TAG, "clearRedDot: 红点已清除")
    }

}
