/*
 * Measures the app_webview data directory in the background after a cold start, and defers any
 * cleanup to the next time a WebView is created. scheduleOnColdStart waits 8 seconds on the IO
 * dispatcher, sums file sizes until the 50 MB limit is passed, and sets the volatile
 * pendingCleanup flag. runPendingCleanup reads that flag and clears it before wiping the WebView
 * cache and web storage, so each raised flag triggers at most one cleanup. A WebView created
 * before the check finishes is not cleaned; the cleanup waits for a later creation.
 */
package com.ralrazo.aiwriter.util

import android.content.Context
import android.util.Log
import android.webkit.WebStorage
import android.webkit.WebView
import java.io.File
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * WebView 存储清理——冷启动后台检测 app_webview 体积，超阈值时标记，
 * 待下次 WebView 创建时执行一次缓存清理。
 *
 * - 体积计算用显式栈 DFS（非递归）；
 * - 启动期不直接清理，由调用方在创建 WebView 时调用 runPendingCleanup 消费标志。
 */
object WebViewStorageCleaner {

    private const val TAG = "WebViewStorageCleaner"

    /** app_webview 体积阈值：50MB。 */
    private const val CLEANUP_THRESHOLD_BYTES = 50L * 1024 * 1024

    /** 冷启动后延迟 8s 再统计体积。 */
    private const val CLEANUP_DELAY_MS = 8_000L

    private const val WEBVIEW_DATA_DIR = "app_webview"

    /**
     * 启动后异步判断体积，超阈值则标记 pendingCleanup=true。
     */
    fun scheduleOnColdStart(context: Context) {
        // The application context is captured so the delayed coroutine does not keep the caller's
        // context alive.
        val appCtx = context.applicationContext
        // Every call creates a new, unstored scope, and SupervisorJob keeps this job isolated.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        scope.launch {
            delay(CLEANUP_DELAY_MS)
            val dataDir = File(appCtx.dataDir, WEBVIEW_DATA_DIR)
            // Any Throwable during measurement counts as not over the limit, so the flag stays
            // false.
            val overThreshold = try {
                sizeExceeds(dataDir, CLEANUP_THRESHOLD_BYTES)
            } catch (t: Throwable) {
                Log.w(TAG, "统计 app_webview 体积失败: ${t.message}")
                false
            }
            if (overThreshold) {
                pendingCleanup = true
                // 52428800 / 1024 / 1024 prints as 50.
                Log.i(TAG, "app_webview 超过 ${CLEANUP_THRESHOLD_BYTES / 1024 / 1024}MB，等待下次抓取 WebView 创建时清理")
            }
        }
    }

    /** 是否有待执行的 WebView 缓存清理。 */
    @Volatile
    internal var pendingCleanup: Boolean = false

    /**
     * 在 WebView 创建时调用。若 pendingCleanup 为 true，执行清理并置回 false。
     *
     * 清理范围：`WebView.clearCache(true)` + `WebStorage.deleteAllData()`，Cookie 保留。
     */
    fun runPendingCleanup(webView: WebView) {
        if (!pendingCleanup) return
        // The flag is cleared before the cleanup runs, so a failed cleanup is not retried until a
        // later cold start sets it again.
        pendingCleanup = false
        try {
            webView.clearCache(true)
            WebStorage.getInstance().deleteAllData()
            Log.i(TAG, "已清理 WebView 缓存与 DOM Storage（Cookie 保留）")
        } catch (e: Throwable) {
            Log.w(TAG, "WebView 缓存清理失败: ${e.message}")
        }
    }

    /** 显式栈 DFS，遇到中途超限立刻短路，避免无意义遍历。 */
    internal fun sizeExceeds(dir: File, limit: Long): Boolean {
        // A missing directory counts as size zero and is not over the limit.
        if (!dir.exists()) return false
        var total = 0L
        val stack = ArrayDeque<File>()
        stack.addLast(dir)
        while (stack.isNotEmpty()) {
            val current = stack.removeLast()
            // A null from listFiles (an unreadable entry or an I/O error) is skipped instead of
            // stopping the walk.
            val children = current.listFiles() ?: continue
            for (child in children) {
                if (child.isDirectory) {
                    stack.addLast(child)
                } else {
                    total += child.length()
                    // The check is a strict comparison: with a 50 MB limit, files of 30 MB and 25
                    // MB reach 55 MB and return true on the second file, while a total of exactly
                    // 50 MB does not.
                    if (total > limit) return true
                }
            }
        }
        // The walk finished under the limit, which includes a directory that holds only empty
        // subdirectories.
        return false
    }
}
