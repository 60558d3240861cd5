/*
 * Posts and cancels the notifications for finished or failed article, paragraph, title and essay
 * tasks, and holds one-shot navigation signals that the UI observes as StateFlows. init must run
 * first, because it stores the application context and creates both channels. Until then, every
 * send and cancel returns silently. Each notification is keyed by a tag plus the id's hashCode, so
 * a later post for the same id replaces the earlier one, and the matching cancel method removes
 * it. Tapping a notification opens MainActivity with extras that name the target. Setters raise
 * signals, and consume methods reset them to null or false once they are handled.
 */
package com.ralrazo.aiwriter.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import com.ralrazo.aiwriter.MainActivity
import com.ralrazo.aiwriter.R
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 通知辅助类：管理文章生成完成通知
 */
object NotificationHelper {
    /**
     * This is the article completion channel. Only sendArticleReadyNotification posts here, and
     * every other notification uses the task status channel.
     */
    private const val CHANNEL_ID = "article_generation"
    private const val CHANNEL_NAME = "文章生成通知"
    /**
     * Article ready, paragraph ready and article failed notifications all use this tag, so for the
     * same article id each one replaces the previous one on screen.
     */
    private const val NOTIFICATION_TAG = "article_ready"
    /**
     * Titles use a separate tag, so a title notification stays alongside the article notification
     * with the same id, and each has its own cancel method.
     */
    private const val TITLE_NOTIFICATION_TAG = "title_ready"

    /**
     * Only title intents carry this action. It keeps their PendingIntent distinct from article
     * intents that share the same request code, so FLAG_UPDATE_CURRENT does not overwrite the
     * other's extras.
     */
    private const val ACTION_TITLE_READY = "com.ralrazo.aiwriter.action.TITLE_READY"

    /**
     * Volatile, so a context stored by init on one thread is visible to senders on other threads.
     * It stays null until init runs.
     */
    @Volatile
    private var appContext: Context? = null

    // 段落/全文生成完成信号（消费后置 null）
    private val _pendingArticleId = MutableStateFlow<String?>(null)
    val pendingArticleId: StateFlow<String?> = _pendingArticleId

    // 与 pendingArticleId 同时设置，单独消费（消费后置 null）
    private val _touchedArticleId = MutableStateFlow<String?>(null)
    /**
     * Set together with pendingArticleId but cleared by its own consume method, so two observers
     * can each react to the same id without waiting on each other.
     */
    val touchedArticleId: StateFlow<String?> = _touchedArticleId

    private val _pendingEssayId = MutableStateFlow<String?>(null)
    /**
     * Unlike the article signals, this is set only by an explicit setPendingEssayId call and is
     * never set by the send methods.
     */
    val pendingEssayId: StateFlow<String?> = _pendingEssayId

    private const val ESSAY_NOTIFICATION_TAG = "essay_ready"

    // 任务状态通道（静音，用于段落完成/失败/范文通知）
    private const val TASK_STATUS_CHANNEL_ID = "task_status"
    private const val TASK_STATUS_CHANNEL_NAME = "任务状态通知"

    private val _navigateToRecent = MutableStateFlow<Boolean>(false)
    /**
     * A boolean signal, where false means nothing is pending. consumeNavigateToRecent and
     * clearPendingSignals both reset it.
     */
    val navigateToRecent: StateFlow<Boolean> = _navigateToRecent

    /**
     * Keeps applicationContext rather than the caller, so the singleton never holds an Activity.
     * Calling init again re-registers the same channel ids.
     */
    fun init(context: Context) {
        appContext = context.applicationContext
        createNotificationChannel()
    }

    fun consumeArticleId() {
        _pendingArticleId.value = null
    }

    fun consumeTouchedArticleId() {
        _touchedArticleId.value = null
    }

    /**
     * Both flows are set to the same id. Setting an id equal to the current value emits nothing
     * new to StateFlow collectors.
     */
    fun setPendingArticleId(articleId: String) {
        _pendingArticleId.value = articleId
        _touchedArticleId.value = articleId
    }

    fun consumeNavigateToRecent() {
        _navigateToRecent.value = false
    }

    fun setNavigateToRecent() {
        _navigateToRecent.value = true
    }

    /**
     * Because this tag is shared, this cancel also removes a paragraph ready or article failed
     * notification posted for the same id.
     */
    fun cancelArticleReadyNotification(articleId: String) {
        val ctx = appContext ?: return
        try {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.cancel(NOTIFICATION_TAG, articleId.hashCode())
        } catch (_: Exception) {
            // 无权限或已取消
        }
    }

    fun cancelTitleReadyNotification(articleId: String) {
        val ctx = appContext ?: return
        try {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.cancel(TITLE_NOTIFICATION_TAG, articleId.hashCode())
        } catch (_: Exception) {
            // 无权限或已取消
        }
    }

    fun setPendingEssayId(essayId: String) {
        _pendingEssayId.value = essayId
    }

    fun consumeEssayId() {
        _pendingEssayId.value = null
    }

    fun cancelEssayNotification(essayId: String) {
        val ctx = appContext ?: return
        try {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.cancel(ESSAY_NOTIFICATION_TAG, essayId.hashCode())
        } catch (_: Exception) {
            // 无权限或已取消
        }
    }

    /**
     * Below Android O, channels do not exist, so nothing is created and the builders' channel ids
     * are ignored.
     */
    private fun createNotificationChannel() {
        val ctx = appContext ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
            // 文章生成通道：默认重要性，无声音，不震动
            val channel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "当 AI 文章生成完成时发送通知"
                setShowBadge(true)
                enableVibration(false)   // 不震动
                // Sound and vibration are fixed when the channel is first created on a device.
                // Changing these lines later does not alter an existing channel.
                setSound(null, null)     // 无声音
            }
            nm.createNotificationChannel(channel)

            // 任务状态通道：静音通知，用于段落完成/失败/范文通知
            val taskChannel = NotificationChannel(
                TASK_STATUS_CHANNEL_ID,
                TASK_STATUS_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "段落生成完成、生成失败、范文处理等任务状态通知"
                // No launcher badge for task status notifications, while the article channel shows
                // one.
                setShowBadge(false)
                enableVibration(false)
                setSound(null, null)
            }
            nm.createNotificationChannel(taskChannel)
        }
    }

    /**
     * There are two gates. The notifyOnComplete setting must equal exactly 1, and on Android 13
     * and later POST_NOTIFICATIONS must be granted. Below 13 the permission check is skipped.
     */
    private fun isNotificationAllowed(): Boolean {
        if (SettingsManager.notifyOnComplete != 1) return false
        val ctx = appContext ?: return false
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
    }

    /**
     * Posts on the article channel and opens MainActivity with notification_article_id set to the
     * id.
     */
    fun sendArticleReadyNotification(articleId: String, title: String) {
        if (!isNotificationAllowed()) return
        val context = appContext ?: return
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("notification_article_id", articleId)
        }
        // The id's hashCode is the request code. FLAG_UPDATE_CURRENT replaces the extras of a
        // matching existing PendingIntent, and FLAG_IMMUTABLE is required when targeting Android
        // 12 and later.
        val pending = PendingIntent.getActivity(
            context,
            articleId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // A blank or whitespace-only title becomes "...", so a title of "  " renders as 《...》.
        val displayTitle = title.ifBlank { "..." }
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentText("《${displayTitle}》已生成，点击查看")
            .setAutoCancel(true)
            .setContentIntent(pending)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        // Posting failures are swallowed. The permission check above cannot catch a user disabling
        // notifications, so the call is guarded here as well.
        try {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.notify(NOTIFICATION_TAG, articleId.hashCode(), notification)
        } catch (_: Exception) {
            // 无权限或通知被禁用时静默忽略
        }
    }

    /** 段落生成完成通知（静音，不影响响铃模式） - 使用 TASK_STATUS 通道 */
    fun sendParagraphReadyNotification(articleId: String, title: String, isTextTask: Boolean = false) {
        // Paragraph notifications share the same gate and intent extras as article ready ones, but
        // post on the task status channel.
        if (!isNotificationAllowed()) return
        val context = appContext ?: return
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("notification_article_id", articleId)
        }
        val pending = PendingIntent.getActivity(
            context,
            articleId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val displayTitle = title.ifBlank { "..." }
        // isTextTask only switches the wording between a text result and a paragraph result. The
        // target id and tag are the same either way.
        val notification = NotificationCompat.Builder(context, TASK_STATUS_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentText(
                if (isTextTask) "《${displayTitle}》文本已生成，点击查看"
                else "《${displayTitle}》段落已生成，点击查看"
            )
            .setAutoCancel(true)
            .setContentIntent(pending)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        try {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // This uses NOTIFICATION_TAG, not a task tag, so it replaces any article ready or
            // failed notification for the same id.
            nm.notify(NOTIFICATION_TAG, articleId.hashCode(), notification)
        } catch (_: Exception) {}
    }

    /** 标题生成完成通知（静音） */
    fun sendTitleReadyNotification(articleId: String, title: String) {
        if (!isNotificationAllowed()) return
        val context = appContext ?: return
        val intent = Intent(context, MainActivity::class.java).apply {
            action = ACTION_TITLE_READY
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            // The intent carries no article id, only a flag to open the recent list, so a tap
            // cannot point at a specific article.
            putExtra("notification_open_recent", true)
        }
        val pending = PendingIntent.getActivity(
            context,
            articleId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val displayTitle = title.ifBlank { "..." }
        val notification = NotificationCompat.Builder(context, TASK_STATUS_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentText("《${displayTitle}》标题已生成，点击蓝色角标查看")
            .setAutoCancel(true)
            .setContentIntent(pending)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        try {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Only cancelTitleReadyNotification or cancelAllBusinessNotifications removes this
            // notification, apart from auto-cancel on tap.
            nm.notify(TITLE_NOTIFICATION_TAG, articleId.hashCode(), notification)
        } catch (_: Exception) {}
    }

    /**
     * Essay notifications are keyed by essayId under their own tag and open MainActivity with
     * notification_essay_id.
     */
    fun sendEssayReadyNotification(essayId: String, title: String) {
        if (!isNotificationAllowed()) return
        val context = appContext ?: return
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("notification_essay_id", essayId)
        }
        val pending = PendingIntent.getActivity(
            context, essayId.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val displayTitle = title.ifBlank { "..." }
        val notification = NotificationCompat.Builder(context, TASK_STATUS_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentText("《${displayTitle}》文风已提取完成，请使用")
            .setAutoCancel(true)
            .setContentIntent(pending)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        try {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // This shares the tag and hashCode with sendEssayFailedNotification, so success and
            // failure for one essay replace each other.
            nm.notify(ESSAY_NOTIFICATION_TAG, essayId.hashCode(), notification)
        } catch (_: Exception) {}
    }

    fun sendEssayFailedNotification(essayId: String, title: String) {
        if (!isNotificationAllowed()) return
        val context = appContext ?: return
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("notification_essay_id", essayId)
            // Same component and request code as the ready intent with no action, so the two
            // PendingIntents match, and the latest post's extras, including this failed flag, are
            // delivered.
            putExtra("notification_essay_failed", true)
        }
        val pending = PendingIntent.getActivity(
            context, essayId.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val displayTitle = title.ifBlank { "..." }
        val notification = NotificationCompat.Builder(context, TASK_STATUS_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentText("《${displayTitle}》文风提取失败，可重试")
            .setAutoCancel(true)
            .setContentIntent(pending)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        try {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.notify(ESSAY_NOTIFICATION_TAG, essayId.hashCode(), notification)
        } catch (_: Exception) {}
    }

    /**
     * Posted on the task status channel under the article tag, replacing a ready or paragraph
     * notification for the same id.
     */
    fun sendArticleFailedNotification(articleId: String, title: String) {
        if (!isNotificationAllowed()) return
        val context = appContext ?: return
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            // Only the failed flag is passed and no article id. Because the PendingIntent matches
            // the ready one for this id, a tap after this post delivers only the failed flag.
            putExtra("notification_failed", true)
        }
        val pending = PendingIntent.getActivity(
            context,
            articleId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val displayTitle = title.ifBlank { "..." }
        val notification = NotificationCompat.Builder(context, TASK_STATUS_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentText("《${displayTitle}》生成失败，可重试")
            .setAutoCancel(true)
            .setContentIntent(pending)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        try {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.notify(NOTIFICATION_TAG, articleId.hashCode(), notification)
        } catch (_: Exception) {}
    }

    /**
     * cancelAll removes every notification this app has posted, whatever its tag or channel. It
     * leaves the pending signals untouched.
     */
    fun cancelAllBusinessNotifications() {
        val ctx = appContext ?: return
        try {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.cancelAll()
        } catch (_: Exception) {}
    }

    /**
     * Resets all four signals at once without touching posted notifications. Use
     * cancelAllBusinessNotifications for those.
     */
    fun clearPendingSignals() {
        _pendingArticleId.value = null
        _touchedArticleId.value = null
        _pendingEssayId.value = null
        _navigateToRecent.value = false
    }
}
