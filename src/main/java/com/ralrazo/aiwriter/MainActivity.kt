/*
 * Entry activity that pins the font scale to 1.0, then in onCreate starts a background check for
 * unfinished tasks, sets up PermissionRequester and stores any notification target in
 * NotificationHelper. The Compose content moves through three stages: the agreement dialog until
 * the user accepts, then the splash, then the main Surface. Accepting restarts the keyed effect,
 * which runs device authentication, token refresh and prefetch in a child coroutine while a
 * separate 1500 ms timer ends the splash. Resume and pause are reported to TaskPollingManager, and
 * permission results are passed on to PermissionRequester.
 */
package com.ralrazo.aiwriter

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.ralrazo.aiwriter.data.network.TokenManager
import com.ralrazo.aiwriter.data.repository.AppRepository
import com.ralrazo.aiwriter.data.repository.PendingTaskRepository
import com.ralrazo.aiwriter.data.repository.TaskPollingManager
import com.ralrazo.aiwriter.ui.components.AgreementDialog
import com.ralrazo.aiwriter.ui.screens.splash.SplashScreen
import com.ralrazo.aiwriter.ui.theme.AIwriterTheme
import com.ralrazo.aiwriter.util.NotificationHelper
import com.ralrazo.aiwriter.util.PermissionRequester
import com.ralrazo.aiwriter.util.SettingsManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 应用入口 Activity
 * 使用 Jetpack Compose 构建 UI
 *
 * 首次使用时展示用户协议弹窗，用户同意后才进入主界面。
 */
class MainActivity : ComponentActivity() {

    /**
     * 字体缩放锁定：不跟随系统字体大小变化
     *
     * 通过重写 attachBaseContext 在 Activity 创建前将 fontScale 强制归1。
     */
    override fun attachBaseContext(newBase: Context) {
        // The configuration is copied, so the base context's own configuration is left unchanged.
        // Only the wrapped context sees the pinned value, so a system font scale of 1.3 still
        // renders at 1.0.
        val config = Configuration(newBase.resources.configuration).apply {
            this.fontScale = 1.0f
        }
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent so that the composed UI draws under the system bars from its
        // first frame.
        enableEdgeToEdge()

        // App 启动时检查是否有未完成异步任务
        startPollingServiceIfNeeded()

        // 初始化 PermissionRequester
        PermissionRequester.init(this)

        // 处理通知点击 Intent（冷启动场景）
        handleNotificationIntent(intent)

        // agreementAccepted starts from the persisted flag. showSplash starts true and is cleared
        // only inside the effect, so a user who accepts the agreement still sees the full splash
        // afterwards.
        setContent {
            // 用户协议同意状态（读取 SettingsManager 持久化值）
            var agreementAccepted by remember { mutableStateOf(SettingsManager.agreementAccepted) }
            // 自定义开屏页显示状态：进入主界面 UI 前展示约1.5秒
            var showSplash by remember { mutableStateOf(true) }

            // 进入主界面后：执行设备认证 + token 刷新 + 启动后台 API 预取，然后结束开屏
            LaunchedEffect(agreementAccepted) {
                // The effect is keyed on agreementAccepted, so accepting the dialog flips false to
                // true and restarts it. While the value is false the effect does nothing, and the
                // splash flag stays true.
                if (agreementAccepted) {
                    // The child coroutine runs alongside delay(1500). A slow authentication
                    // therefore does not lengthen the splash, and the main screen can appear
                    // before login finishes.
                    launch {
                        // 检查是否已有有效Token，无需重复认证
                        if (TokenManager.isLoggedIn()) {
                            Log.d("MainActivity", "Token 仍有效，跳过设备认证")
                        } else {
                            val deviceId = TokenManager.getValidDeviceId(this@MainActivity)
                            // A blank device ID only logs a warning; no authentication is tried
                            // and the user stays logged out.
                            if (deviceId.isBlank()) {
                                Log.w("MainActivity", "设备ID为空，跳过设备认证")
                            } else {
                                val authResult = TokenManager.deviceAuth(deviceId)
                                // Only the success flag is logged. A failure does not stop the
                                // steps below, because each one re-checks isLoggedIn itself.
                                Log.d("MainActivity", "deviceAuth result: ${authResult.isSuccess}")
                            }
                        }

                        // 若内存 typeName 为空，后台刷新 token 拉取最新类型；
                        // 凭证失效时尝试静默重建账号
                        if (TokenManager.isLoggedIn() && TokenManager.typeName.isBlank()) {
                            // This runs only when a login already exists or was just created by
                            // the step above, and typeName is still blank.
                            Log.d("MainActivity", "内存 typeName 为空，后台异步刷新 token 获取最新用户类型...")
                            val refreshResult = TokenManager.refreshAccessToken()
                            // Only AuthInvalid leads to session recovery; any other refresh result
                            // is left as it is.
                            if (refreshResult == TokenManager.RefreshResult.AuthInvalid) {
                                Log.w("MainActivity", "凭证已失效，尝试静默重建账号...")
                                TokenManager.recoverInvalidSession(this@MainActivity)
                            }
                        }

                        // 未登录时不预取
                        if (TokenManager.isLoggedIn()) {
                            // 预加载系统资源数据，后台异步执行，不阻塞导航
                            launch { AppRepository.prefetchSystemProfile() }
                        }
                    }

                    // Splash 延迟 1500ms 后关闭
                    delay(1500)
                    // Clearing the flag moves the UI from SplashScreen to the main Surface. If the
                    // effect is cancelled before this line, the splash stays.
                    showSplash = false
                }
            }

            // && binds tighter than ||, so dark mode is on when ThemeModeState.isDarkMode is true.
            // Otherwise it is on only when darkMode equals 0 and the system is dark. For example,
            // isDarkMode false, darkMode 1 and a dark system give the light theme.
            AIwriterTheme(darkTheme = ThemeModeState.isDarkMode || SettingsManager.darkMode == 0 && isSystemInDarkTheme()) {
                // The checks are ordered so that the agreement always takes priority, even over
                // the splash.
                if (!agreementAccepted) {
                    // 首次使用：显示用户协议弹窗
                    AgreementDialog(
                        onAccept = {
                            SettingsManager.agreementAccepted = true
                            agreementAccepted = true
                        },
                        onDecline = {
                            // 用户拒绝：退出应用
                            finish()
                        }
                    )
                } else if (showSplash) {
                    // 自定义开屏页
                    SplashScreen()
                } else {
                    // 已同意协议 + 已过开屏时长：正常进入主界面
                    Surface(
                        modifier = Modifier.fillMaxSize(),
                        content = MainActivityContent.AppContent
                    )
                }
            }
        }
    }

    // ========== 前后台生命周期感知 ==========

    override fun onResume() {
        super.onResume()
        // Each resume tells the polling manager that the app is in the foreground again.
        TaskPollingManager.onAppForeground()
    }

    override fun onPause() {
        super.onPause()
        // Each pause reports the app as in the background, matching the call in onResume.
        TaskPollingManager.onAppBackground()
    }

    // ========== 通知点击跳转 ==========

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // On a warm start the notification intent comes here instead of through onCreate.
        handleNotificationIntent(intent)
    }

    /**
     * 处理通知点击 Intent，提取 article_id 或 essay_id 暂存
     * 也处理失败通知点击和 notification_open_recent，跳转到工作台Tab
     */
    private fun handleNotificationIntent(intent: Intent?) {
        // Article ID is checked first, then essay ID, and each returns early. The failed and
        // open_recent flags have no return, so one intent can trigger both.
        val articleId = intent?.getStringExtra("notification_article_id")
        if (!articleId.isNullOrBlank()) {
            NotificationHelper.setPendingArticleId(articleId)
            // Removing the extra stops a later onCreate, such as after recreation, from storing
            // the same target again.
            intent?.removeExtra("notification_article_id")
            return
        }
        val essayId = intent?.getStringExtra("notification_essay_id")
        if (!essayId.isNullOrBlank()) {
            NotificationHelper.setPendingEssayId(essayId)
            intent?.removeExtra("notification_essay_id")
            return
        }
        // 失败通知点击：跳转到工作台Tab
        if (intent?.getBooleanExtra("notification_failed", false) == true) {
            NotificationHelper.setNavigateToRecent()
            intent?.removeExtra("notification_failed")
            android.util.Log.d("MainActivity", "失败通知点击：触发跳转到工作台Tab")
        }
        // 标题推荐相关通知点击：跳转到工作台Tab
        if (intent?.getBooleanExtra("notification_open_recent", false) == true) {
            NotificationHelper.setNavigateToRecent()
            intent?.removeExtra("notification_open_recent")
            android.util.Log.d("MainActivity", "标题推荐通知点击：触发跳转到工作台Tab")
        }
    }

    /**
     * 系统权限授权结果回调
     * 将结果转发给 PermissionRequester
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The result is passed on after super, using only the request code and the grant array.
        PermissionRequester.onPermissionResult(requestCode, grantResults)
    }

    /**
     * App 启动时检查是否有进行中的异步任务，有则启动前台服务轮询。
     */
    private fun startPollingServiceIfNeeded() {
        // 使用 CoroutineScope 在 IO 线程执行（不阻塞 UI 启动）
        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
            // A failure in the count query or the service start is caught and logged, and the app
            // then starts without polling.
            try {
                val count = PendingTaskRepository.countIncompleteTasks()
                // A count of zero or less never starts PollingService.
                if (count > 0) {
                    android.util.Log.d("MainActivity", "发现 $count 条进行中任务，启动前台轮询服务")
                    PollingService.start(this@MainActivity)
                }
            } catch (e: Exception) {
                android.util.Log.e("MainActivity", "检查未完成任务异常: ${e.message}")
            }
        }
    }
}
