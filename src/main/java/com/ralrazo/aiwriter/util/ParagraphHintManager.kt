/*
 * Persists three boolean flags in one private preferences file, and the flags decide when two
 * one-time hints appear. The read-mode hint shows only while neither its dismissal nor a
 * regenerate has been recorded. markRegenerateUsed therefore hides that hint and enables the
 * edit-mode gesture hint, which stays on until dismissGestureHint is called. Every method goes
 * through prefs, so before init the reads return false and the writes are silently skipped.
 */
package com.ralrazo.aiwriter.util

import android.content.Context
import android.content.SharedPreferences

/**
 * 段落操作提示管理器
 *
 * 管理两种一次性提示：
 * - 阅读模式：首屏长按段落提示
 * - 编辑模式：重新生成操作提示（重新生成成功后显示）
 *
 * 状态通过 SharedPreferences 持久化到磁盘，应用重启后不再显示。
 */
object ParagraphHintManager {

    private const val PREFS_NAME = "paragraph_hint_prefs"
    private const val KEY_DISMISSED = "hint_dismissed"
    private const val KEY_REGENERATE_USED = "regenerate_used"
    private const val KEY_GESTURE_DISMISSED = "gesture_hint_dismissed"

    /**
     * Volatile so that a value set by init on one thread is seen by readers on other threads.
     */
    @Volatile
    private var prefs: SharedPreferences? = null

    /**
     * 初始化，必须在使用前调用（建议在 Application.onCreate 中调用）
     */
    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * 是否应该显示阅读模式首屏长按提示
     * 条件：提示未被关闭过 + 从未使用过重新生成
     */
    fun shouldShowHint(): Boolean {
        val dismissed = prefs?.getBoolean(KEY_DISMISSED, false) ?: false
        val regenerateUsed = prefs?.getBoolean(KEY_REGENERATE_USED, false) ?: false
        return !dismissed && !regenerateUsed
    }

    /**
     * 是否应该显示编辑模式重新生成手势提示
     * 条件：已完成第一次重新生成 + 从未看过手势提示
     */
    fun shouldShowGestureHint(): Boolean {
        val regenerateUsed = prefs?.getBoolean(KEY_REGENERATE_USED, false) ?: false
        val gestureDismissed = prefs?.getBoolean(KEY_GESTURE_DISMISSED, false) ?: false
        return regenerateUsed && !gestureDismissed
    }

    /**
     * 标记阅读模式首屏长按提示已展示，下次不再显示
     */
    fun dismissHint() {
        // apply writes to disk asynchronously but updates the in-memory value at once, so a
        // following shouldShowHint already returns false.
        prefs?.edit()
            ?.putBoolean(KEY_DISMISSED, true)
            ?.apply()
    }

    /**
     * 标记编辑模式手势提示已用户知晓
     */
    fun dismissGestureHint() {
        prefs?.edit()
            ?.putBoolean(KEY_GESTURE_DISMISSED, true)
            ?.apply()
    }

    /**
     * 标记重新生成操作已使用过
     */
    fun markRegenerateUsed() {
        prefs?.edit()
            ?.putBoolean(KEY_REGENERATE_USED, true)
            ?.apply()
    }

    /**
     * 重置所有提示状态
     */
    fun resetHints() {
        prefs?.edit()
            ?.putBoolean(KEY_DISMISSED, false)
            ?.putBoolean(KEY_REGENERATE_USED, false)
            ?.putBoolean(KEY_GESTURE_DISMISSED, false)
            ?.apply()
    }
}
