/*
 * Application subclass that sets up the app's process-wide singletons when the process starts.
 * Settings and profile colour state are initialised synchronously, then onCreate schedules WebView
 * storage cleanup and returns without waiting for the background work. That background IO
 * coroutine registers the device-identifier SDK, prepares notifications, API config, token manager
 * and HTTP client, and opens the database. It passes the database to the repositories and preloads
 * cached notices, read-notice IDs and feedback into AppRepository. Code reached during early UI
 * can therefore run before any of these background steps finish.
 */
package com.ralrazo.aiwriter

import android.app.Application
import com.ralrazo.aiwriter.data.local.AppDatabase
import com.ralrazo.aiwriter.data.local.entity.toDomain
import com.ralrazo.aiwriter.data.network.ApiConfig
import com.ralrazo.aiwriter.data.network.RetrofitClient
import com.ralrazo.aiwriter.data.network.TokenManager
import com.ralrazo.aiwriter.data.repository.AppRepository
import com.ralrazo.aiwriter.data.repository.DiagnoseReportRepository
import com.ralrazo.aiwriter.data.repository.ExtractPointsRepository
import com.ralrazo.aiwriter.data.repository.ParagraphHistoryRepository
import com.ralrazo.aiwriter.data.repository.PendingTaskRepository
import com.ralrazo.aiwriter.data.repository.RecentlyBrowsedRepository
import com.ralrazo.aiwriter.data.repository.TaskPollingManager
import com.ralrazo.aiwriter.util.NotificationHelper
import com.ralrazo.aiwriter.util.ParagraphHintManager
import com.ralrazo.aiwriter.util.ProfileColorState
import com.ralrazo.aiwriter.util.SettingsManager
import com.ralrazo.aiwriter.util.WebViewStorageCleaner
import com.github.gzuliyujiang.oaid.DeviceIdentifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AIwriterApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // Set before any initialisation so components can call getInstance during startup.
        instance = this

        // 同步初始化设置管理器
        SettingsManager.init(this)

        // 初始化全局配置色管理
        ProfileColorState.init()

        // 在IO线程中初始化其他组件，避免阻塞主线程
        CoroutineScope(Dispatchers.IO).launch {
            // 初始化OAID SDK
            DeviceIdentifier.register(this@AIwriterApp)

            // 初始化通知帮助类
            NotificationHelper.init(this@AIwriterApp)

            // 初始化段落提示文本管理器
            ParagraphHintManager.init(this@AIwriterApp)

            // 初始化接口配置、Token管理器及网络客户端
            ApiConfig.init(this@AIwriterApp)
            TokenManager.init(this@AIwriterApp)
            RetrofitClient.init(this@AIwriterApp)
            // Runs after TokenManager.init so the client starts with the stored access token.
            RetrofitClient.setAuthToken(TokenManager.accessToken)

            // 初始化数据库及各Repository
            val database = AppDatabase.getInstance(this@AIwriterApp)
            PendingTaskRepository.init(database, this@AIwriterApp)
            ParagraphHistoryRepository.init(database)
            ExtractPointsRepository.init(database)
            DiagnoseReportRepository.init(database)
            AppRepository.initDatabase(database)
            RecentlyBrowsedRepository.init(this@AIwriterApp)

            // 刷新红点状态
            TaskPollingManager.refreshRedDotState()

            // 从本地缓存预加载通知
            val noticeCache = database.noticeDao().getAll()
            // An empty notice table leaves AppRepository's notice cache untouched instead of
            // seeding it with an empty list.
            if (noticeCache.isNotEmpty()) {
                val notices = noticeCache.map { it.toDomain() }
                AppRepository.initNoticeCache(notices)
            }

            // 预初始化已读通知 ID 集合
            val readIds = database.readNoticeIdDao().getAll()
            // Unlike notices and feedback, the read-ID set is always passed, even when empty.
            AppRepository.initReadNoticeIds(readIds.toSet())

            // 预初始化反馈缓存
            val feedbackCache = database.feedbackDao().getAll()
            if (feedbackCache.isNotEmpty()) {
                val feedbacks = feedbackCache.map { it.toDomain() }
                AppRepository.initFeedbackCache(feedbacks)
            }
        }

        // 冷启动时调度WebView存储清理
        WebViewStorageCleaner.scheduleOnColdStart(this)
    }

    companion object {
        private lateinit var instance: AIwriterApp

        /**
         * Throws UninitializedPropertyAccessException if called before onCreate has assigned
         * instance.
         */
        fun getInstance(): AIwriterApp = instance
    }
}
