/*
 * Turns the Activity's permission callback into a suspending Boolean result for the notification
 * permission. init stores the Activity weakly. requestNotificationPermission checks the setting,
 * API level and current grant, then launches the system request and suspends on a shared
 * CompletableDeferred that onPermissionResult completes. A caller that arrives while a request is
 * pending awaits that same deferred instead of launching another.
 */
package com.ralrazo.aiwriter.util

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import java.lang.ref.WeakReference
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred

/**
 * 通知权限请求器。
 * 进行中的请求通过同一个 deferred 复用，等待同一权限结果。
 */
object PermissionRequester {

    private val TAG = "PermissionRequester"
    const val REQUEST_CODE_NOTIFICATION = 2002

    private var activityRef: WeakReference<Activity>? = null
    private var deferred: CompletableDeferred<Boolean>? = null

    /** 注入用于发起权限请求的 Activity 引用 */
    fun init(activity: Activity) {
        activityRef = WeakReference(activity)
    }

    /**
     * 请求通知权限（suspend，返回 true 表示已授权）。
     * 仅当完成通知设置为 1 时才请求。
     * 如果已弹框（不论结果）则不再重复请求。
     */
    suspend fun requestNotificationPermission(): Boolean {
        // Returns false without checking the actual grant whenever the completion-notification
        // setting is not 1.
        if (SettingsManager.notifyOnComplete != 1) return false

        // A pending request is joined rather than repeated, and any failure of the shared wait
        // other than cancellation counts as denied.
        val existingDeferred = deferred
        if (existingDeferred != null) {
            Log.d(TAG, "复用进行中的权限请求")
            return try {
                existingDeferred.await()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                false
            }
        }

        val activity = activityRef?.get()
        if (activity == null || activity.isFinishing || activity.isDestroyed) {
            Log.w(TAG, "Activity 不可用，跳过权限请求")
            return false
        }

        // Before Android 13, notifications need no runtime permission, so the result is true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return true
        }

        val granted = activity.checkSelfPermission(
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
        if (granted) return true

        // The flag is persisted, so after one request a denied permission returns false here
        // without showing the dialog again.
        if (SettingsManager.notificationPermissionRequested) {
            Log.d(TAG, "通知权限已请求过且未授予，跳过重复请求")
            return false
        }

        Log.d(TAG, "发起通知权限请求...")
        SettingsManager.notificationPermissionRequested = true

        val newDeferred = CompletableDeferred<Boolean>()
        deferred = newDeferred

        // The Activity must forward its permission callback to onPermissionResult, or the await
        // below stays suspended until the caller is cancelled.
        activity.requestPermissions(
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            REQUEST_CODE_NOTIFICATION
        )

        return try {
            deferred?.await() ?: false
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "等待权限结果异常: ${e.message}", e)
            false
        } finally {
            // Cleared once completed. If the caller is cancelled first, it stays so the later
            // result still completes it for any other waiting caller.
            if (newDeferred.isCompleted) deferred = null
        }
    }

    /** 转发权限请求结果 */
    fun onPermissionResult(requestCode: Int, grantResults: IntArray) {
        if (requestCode == REQUEST_CODE_NOTIFICATION) {
            // An empty grantResults array is treated as denied.
            val grantedResult = grantResults.isNotEmpty() &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED
            Log.d(TAG, "通知权限结果: granted=$grantedResult")
            deferred?.complete(grantedResult)
            deferred = null
        }
    }
}
