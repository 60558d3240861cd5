/*
 * Runs a foreground service that keeps calling TaskPollingManager.pollOnce while
 * PendingTaskRepository reports incomplete tasks, then stops itself. Callers use start and stop in
 * the companion. Each start re-posts the ongoing notification, initialises TaskPollingManager with
 * the application context and launches the loop on the IO dispatcher, unless a loop is already
 * active. The loop lives in a scope owned by the service, so onDestroy ends it.
 */
package com.ralrazo.aiwriter

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.ralrazo.aiwriter.data.repository.PendingTaskRepository
import com.ralrazo.aiwriter.data.repository.TaskPollingManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 前台轮询服务：存在未完成的异步任务时循环调用 TaskPollingManager.pollOnce，
 * 任务全部结束后自行停止。
 */
class PollingService : Service() {

    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so a later start can still
     * launch a fresh loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var loop: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // After startForegroundService the platform expects startForeground soon, so the
        // notification is posted before anything else on every start.
        startInForeground()
        TaskPollingManager.init(applicationContext)
        // Only one loop runs; a start while it is running is a no-op.
        if (loop?.isActive != true) {
            loop = scope.launch {
                try {
                    // The count is checked before each poll, so with no incomplete tasks at start
                    // pollOnce never runs and the service stops at once.
                    while (PendingTaskRepository.countIncompleteTasks() > 0) {
                        TaskPollingManager.pollOnce()
                        // The 3 s pause starts after pollOnce returns, so one cycle lasts the poll
                        // time plus 3 s.
                        delay(POLL_INTERVAL_MS)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "轮询异常: ${e.message}", e)
                }
                Log.d(TAG, "无未完成任务，停止轮询服务")
                stopSelf()
            }
        }
        // If the system kills the process, the service is not recreated; polling resumes only on
        // the next start call.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun startInForeground() {
        val nm = getSystemService(NotificationManager::class.java)
        // Channels exist only from Android O, and the channel is created only when it is not
        // already registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm?.getNotificationChannel(CHANNEL_ID) == null) {
            nm?.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "后台任务", NotificationManager.IMPORTANCE_LOW)
            )
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("AI 写作任务进行中")
            .setContentText("正在等待生成结果…")
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    companion object {
        private const val TAG = "PollingService"
        private const val CHANNEL_ID = "polling_service"
        private const val NOTIFICATION_ID = 1001
        private const val POLL_INTERVAL_MS = 3_000L

        fun start(context: Context) {
            try {
                ContextCompat.startForegroundService(context, Intent(context, PollingService::class.java))
            } catch (e: Exception) {
                // ForegroundServiceStartNotAllowedException when called from the background;
                // the next foreground start picks the tasks up again.
                Log.w(TAG, "启动轮询服务失败: ${e.message}")
            }
        }

        fun stop(context: Context) {
            // stopService leads to onDestroy, which cancels the scope and with it the running
            // loop.
            context.stopService(Intent(context, PollingService::class.java))
        }
    }
}
