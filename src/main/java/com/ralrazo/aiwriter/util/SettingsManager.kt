/*
 * Stores the app's user settings, one-time flags, counters and per-article or per-profile values
 * as key/value pairs in a single private SharedPreferences file held by a process-wide singleton.
 * init must run first: until it sets prefs, every getter returns its hard-coded default and every
 * setter and clearing method does nothing. init also runs one-time migrations guarded by marker
 * keys and deletes leftover diagnose-report keys. Per-item values are stored under a fixed prefix
 * plus an id, so bulk reads and clears scan all keys by prefix. Every write goes through apply().
 */
package com.ralrazo.aiwriter.util

import android.content.Context
import android.content.SharedPreferences

/**
 * 设置管理器
 */
object SettingsManager {
    /**
     * All keys share this one file, so the prefix scans below see every setting stored here, not
     * only the family they target.
     */
    private const val PREFS_NAME = "app_settings"
    private const val KEY_DEFAULT_SAVE_SAMPLE = "default_save_sample"
    private const val KEY_DEFAULT_STYLE_TENDENCY = "default_style_tendency"
    private const val KEY_GENERATION_LENGTH = "default_generation_length"
    private const val KEY_KEEP_OLD_VERSION = "default_keep_old_version"
    private const val KEY_VIBRATE_ON_COMPLETE = "vibrate_on_complete"
    private const val KEY_NOTIFY_ON_COMPLETE = "notify_on_complete"
    private const val KEY_DEFAULT_TAB_RECENT = "default_tab_recent"
    private const val KEY_MAX_NOTICE_ID = "max_notice_id"  // 最大公告ID
    /**
     * Its getter has no fixed default: while unset it falls back to the current maxNoticeId.
     */
    private const val KEY_MAX_SEEN_NOTICE_ID = "max_seen_notice_id"  // 最大查看公告ID
    private const val KEY_MAX_FEEDBACK_ID = "max_feedback_id"  // 最大反馈回复消息ID
    private const val KEY_NEW_USER_SAMPLE_HINT = "new_user_sample_hint"  // 新用户是否可以添加示例范文
    private const val KEY_AGREEMENT_ACCEPTED = "agreement_accepted"  // 是否已阅读并接受用户协议和隐私政策
    private const val KEY_NOTIFICATION_PERMISSION_REQUESTED = "notification_permission_requested"  // 是否已询问过通知权限
    
    @Volatile
    private var prefs: SharedPreferences? = null
    
    /**
     * 初始化 SharedPreferences
     */
    fun init(context: Context) {
        // The application context is used so the singleton never keeps hold of a shorter-lived
        // Context passed by the caller.
        val appContext = context.applicationContext
        val appPrefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // prefs must be assigned before the migrations, because clearLegacyDiagnoseReports reads
        // it and returns early while it is null.
        prefs = appPrefs
        
        // 迁移引入提示：从旧 "import_hint" 文件读取已有值到新 PREFS_NAME（只执行一次）
        if (!appPrefs.contains(KEY_IMPORT_HINT_DISMISSED)) {
            // The old value lives in a separate "import_hint" file under "dismissed". It is copied
            // only while the new key is absent. If the old file has no such key, nothing is
            // written and this check runs again on the next init.
            val legacyPrefs = appContext.getSharedPreferences("import_hint", Context.MODE_PRIVATE)
            if (legacyPrefs.contains("dismissed")) {
                val migratedValue = legacyPrefs.getBoolean("dismissed", false)
                appPrefs.edit().putBoolean(KEY_IMPORT_HINT_DISMISSED, migratedValue).apply()
                // After the copy the new key exists, so the outer guard skips this block from then
                // on. Removing the old key leaves nothing behind to copy twice.
                legacyPrefs.edit().remove("dismissed").apply()
            }
        }

        // The marker key makes this forced write happen only once. It overwrites any earlier
        // enable_import_article value with 1, and any value the user sets later survives future
        // inits.
        if (!appPrefs.contains(KEY_IMPORT_ARTICLE_MIGRATED)) {
            appPrefs.edit()
                .putInt(KEY_ENABLE_IMPORT_ARTICLE, 1)
                .putBoolean(KEY_IMPORT_ARTICLE_MIGRATED, true)
                .apply()
        }
        // The same marker pattern as above, forcing keep-old-version to 1 a single time per
        // install.
        if (!appPrefs.contains(KEY_KEEP_OLD_VERSION_MIGRATED)) {
            appPrefs.edit()
                .putInt(KEY_KEEP_OLD_VERSION, 1)
                .putBoolean(KEY_KEEP_OLD_VERSION_MIGRATED, true)
                .apply()
        }
        // This runs on every init rather than once, but it returns at once when no
        // diagnose_report_ keys remain.
        clearLegacyDiagnoseReports()
    }
    
    /**
     * 默认展示样文（0=不展示, 1=展示）
     */
    var defaultSaveSample: Int
        get() = prefs?.getInt(KEY_DEFAULT_SAVE_SAMPLE, 1) ?: 1
        set(value) { prefs?.edit()?.putInt(KEY_DEFAULT_SAVE_SAMPLE, value)?.apply() }
    
    /**
     * 默认生成模式（0=保守, 1=稳健, 2=活泼）
     */
    var defaultStyleTendency: Int
        get() = prefs?.getInt(KEY_DEFAULT_STYLE_TENDENCY, 1) ?: 1
        set(value) { prefs?.edit()?.putInt(KEY_DEFAULT_STYLE_TENDENCY, value)?.apply() }
    
    /**
     * 默认生成篇幅（0=精简, 1=正常, 2=详细）
     */
    var defaultGenerationLength: Int
        get() = prefs?.getInt(KEY_GENERATION_LENGTH, 1) ?: 1
        set(value) { prefs?.edit()?.putInt(KEY_GENERATION_LENGTH, value)?.apply() }
    
    /**
     * 默认保留旧版本（0=关, 1=开）
     */
    var defaultKeepOldVersion: Int
        get() = prefs?.getInt(KEY_KEEP_OLD_VERSION, 1) ?: 1
        set(value) { prefs?.edit()?.putInt(KEY_KEEP_OLD_VERSION, value)?.apply() }
    
    /**
     * 生成完成后是否震动（0=关, 1=开）
     */
    var vibrateOnComplete: Int
        get() = prefs?.getInt(KEY_VIBRATE_ON_COMPLETE, 0) ?: 0
        set(value) { prefs?.edit()?.putInt(KEY_VIBRATE_ON_COMPLETE, value)?.apply() }
    
    /**
     * 生成完成后桌面通知（0=关, 1=开）
     */
    var notifyOnComplete: Int
        get() = prefs?.getInt(KEY_NOTIFY_ON_COMPLETE, 1) ?: 1
        set(value) { prefs?.edit()?.putInt(KEY_NOTIFY_ON_COMPLETE, value)?.apply() }
    
    /**
     * 启动进入"最近"分区（0=首页, 1=篇目列表Tab, 2=人物文集Tab）
     */
    var defaultTabRecent: Int
        get() = prefs?.getInt(KEY_DEFAULT_TAB_RECENT, 1) ?: 1
        set(value) { prefs?.edit()?.putInt(KEY_DEFAULT_TAB_RECENT, value)?.apply() }
    
    /**
     * 最大公告ID（用于判断是否有新公告）
     */
    var maxNoticeId: Int
        get() = prefs?.getInt(KEY_MAX_NOTICE_ID, 0) ?: 0
        set(value) { prefs?.edit()?.putInt(KEY_MAX_NOTICE_ID, value)?.apply() }
    
    /**
     * 最大查看公告ID（用于判断是否需要显示公告弹窗）
     */
    var maxSeenNoticeId: Int
        get() = prefs?.getInt(KEY_MAX_SEEN_NOTICE_ID, maxNoticeId) ?: maxNoticeId
        set(value) { prefs?.edit()?.putInt(KEY_MAX_SEEN_NOTICE_ID, value)?.apply() }
    
    /**
     * 最大反馈回复消息ID（用于判断是否有新反馈回复）
     */
    var maxFeedbackId: Int
        get() = prefs?.getInt(KEY_MAX_FEEDBACK_ID, 0) ?: 0
        set(value) { prefs?.edit()?.putInt(KEY_MAX_FEEDBACK_ID, value)?.apply() }
    
    /**
     * 新用户是否可以添加示例范文（排除安装时已存在的范文）
     */
    var newUserSampleHint: Boolean
        get() = prefs?.getBoolean(KEY_NEW_USER_SAMPLE_HINT, false) ?: false
        set(value) { prefs?.edit()?.putBoolean(KEY_NEW_USER_SAMPLE_HINT, value)?.apply() }
    
    /**
     * 是否已阅读并接受用户协议和隐私政策
     */
    var agreementAccepted: Boolean
        get() = prefs?.getBoolean(KEY_AGREEMENT_ACCEPTED, false) ?: false
        set(value) { prefs?.edit()?.putBoolean(KEY_AGREEMENT_ACCEPTED, value)?.apply() }
    
    // ---- 新手引导 ----
    private const val KEY_VOICE_INPUT_HINT_DISMISSED = "voice_input_hint_dismissed"
    /**
     * The hint flags default to false, meaning the hint still shows. resetNewbieHints writes them
     * all back to false.
     */
    var voiceInputHintDismissed: Boolean
        get() = prefs?.getBoolean(KEY_VOICE_INPUT_HINT_DISMISSED, false) ?: false
        set(value) { prefs?.edit()?.putBoolean(KEY_VOICE_INPUT_HINT_DISMISSED, value)?.apply() }
    
    private const val KEY_PROFILE_CATEGORY_HINT_DISMISSED = "profile_category_hint_dismissed"
    var profileCategoryHintDismissed: Boolean
        get() = prefs?.getBoolean(KEY_PROFILE_CATEGORY_HINT_DISMISSED, false) ?: false
        set(value) { prefs?.edit()?.putBoolean(KEY_PROFILE_CATEGORY_HINT_DISMISSED, value)?.apply() }
    
    private const val KEY_ADD_ESSAY_HINT_DISMISSED = "add_essay_hint_dismissed"
    var addEssayHintDismissed: Boolean
        get() = prefs?.getBoolean(KEY_ADD_ESSAY_HINT_DISMISSED, false) ?: false
        set(value) { prefs?.edit()?.putBoolean(KEY_ADD_ESSAY_HINT_DISMISSED, value)?.apply() }
    
    private const val KEY_INSERT_PARAGRAPH_HINT_DISMISSED = "insert_paragraph_hint_dismissed"
    var insertParagraphHintDismissed: Boolean
        get() = prefs?.getBoolean(KEY_INSERT_PARAGRAPH_HINT_DISMISSED, false) ?: false
        set(value) { prefs?.edit()?.putBoolean(KEY_INSERT_PARAGRAPH_HINT_DISMISSED, value)?.apply() }
    
    private const val KEY_TEXT_GENERATE_HINT_DISMISSED = "text_generate_hint_dismissed"
    var textGenerateHintDismissed: Boolean
        get() = prefs?.getBoolean(KEY_TEXT_GENERATE_HINT_DISMISSED, false) ?: false
        set(value) { prefs?.edit()?.putBoolean(KEY_TEXT_GENERATE_HINT_DISMISSED, value)?.apply() }
    
    private const val KEY_QUOTA_HINT_CLOSE_COUNT = "quota_hint_close_count"
    /**
     * A plain counter with no upper bound. Callers read, change and write it back, and
     * resetNewbieHints sets it to 0.
     */
    var quotaHintCloseCount: Int
        get() = prefs?.getInt(KEY_QUOTA_HINT_CLOSE_COUNT, 0) ?: 0
        set(value) { prefs?.edit()?.putInt(KEY_QUOTA_HINT_CLOSE_COUNT, value)?.apply() }
    
    // ---- 其它：分享设置 / 保存设置 ----
    private const val KEY_SHARE_TITLE_FIRST = "share_title_first"
    /** 分享篇目时排序方式（0=按正文排序，1=标题优先排序） */
    var shareTitleFirst: Int
        get() = prefs?.getInt(KEY_SHARE_TITLE_FIRST, 1) ?: 1
        set(value) { prefs?.edit()?.putInt(KEY_SHARE_TITLE_FIRST, value)?.apply() }
    
    /**
     * Stored as 0/1 rather than Boolean, like most toggles in this object.
     */
    private const val KEY_SAVE_FILE_AI_MARK = "save_file_ai_mark"
    /** 保存文件时是否默认带上 AI 标识（0=关, 1=开），用户每次保存可在对话框中切换，默认跟随此设置 */
    var saveFileAiMark: Int
        get() = prefs?.getInt(KEY_SAVE_FILE_AI_MARK, 1) ?: 1
        set(value) { prefs?.edit()?.putInt(KEY_SAVE_FILE_AI_MARK, value)?.apply() }
    
    /**
     * Stores the format's key string. The setter does not check it, and the getter returns
     * whatever string is stored.
     */
    private const val KEY_DOWNLOAD_FORMAT = "download_format"
    /** 下载保存文件时的默认格式（txt / docx），保存时在对话框中选择，默认跟随此设置。 */
    var downloadFormat: String
        get() = prefs?.getString(KEY_DOWNLOAD_FORMAT, ArticleFileFormat.TXT.key) ?: ArticleFileFormat.TXT.key
        set(value) { prefs?.edit()?.putString(KEY_DOWNLOAD_FORMAT, value)?.apply() }
    
    // ---- 详情页 ----
    private const val KEY_DEFAULT_ARTICLE_DIALOG_MAXIMIZED = "default_article_dialog_maximized"
    /** 篇目展示对话框默认初始状态（0=居中小屏, 1=全屏最大化），每次打开默认跟随此设置 */
    var defaultArticleDialogMaximized: Int
        get() = prefs?.getInt(KEY_DEFAULT_ARTICLE_DIALOG_MAXIMIZED, 0) ?: 0
        set(value) { prefs?.edit()?.putInt(KEY_DEFAULT_ARTICLE_DIALOG_MAXIMIZED, value)?.apply() }
    
    private const val KEY_DOUBLE_TAP_MAXIMIZE = "double_tap_maximize"
    /** 详情页双击段落是否最大化篇目（0=关, 1=开） */
    var doubleTapMaximize: Int
        get() = prefs?.getInt(KEY_DOUBLE_TAP_MAXIMIZE, 0) ?: 0
        set(value) { prefs?.edit()?.putInt(KEY_DOUBLE_TAP_MAXIMIZE, value)?.apply() }
    
    private const val KEY_PARAGRAPH_SUBMIT_STAY_IN_DETAIL = "paragraph_submit_stay_in_detail"
    /** 段落AI点评提交后是否停留在详情页（0=退出到篇目列表, 1=停留在详情页） */
    var paragraphSubmitStayInDetail: Int
        get() = prefs?.getInt(KEY_PARAGRAPH_SUBMIT_STAY_IN_DETAIL, 1) ?: 1
        set(value) { prefs?.edit()?.putInt(KEY_PARAGRAPH_SUBMIT_STAY_IN_DETAIL, value)?.apply() }
    
    private const val KEY_PARAGRAPH_TASK_STAY_IN_DETAIL = "paragraph_task_stay_in_detail"
    /** 段落拆分任务提交后是否停留在篇目间（0=退出到篇目列表, 1=停留在篇目间依次显示） */
    var paragraphTaskStayInDetail: Int
        get() = prefs?.getInt(KEY_PARAGRAPH_TASK_STAY_IN_DETAIL, 1) ?: 1
        set(value) { prefs?.edit()?.putInt(KEY_PARAGRAPH_TASK_STAY_IN_DETAIL, value)?.apply() }
    
    private const val KEY_GESTURE_SWIPE_INSERT = "gesture_swipe_insert"
    /** 左右滑动插入新段开关（0=关, 1=开），默认开 */
    var gestureSwipeInsert: Int
        get() = prefs?.getInt(KEY_GESTURE_SWIPE_INSERT, 1) ?: 1
        set(value) { prefs?.edit()?.putInt(KEY_GESTURE_SWIPE_INSERT, value)?.apply() }
    
    private const val KEY_GESTURE_PINCH_EDIT = "gesture_pinch_edit"
    /** 上下捏合编辑开关（0=关, 1=开），默认开 */
    var gesturePinchEdit: Int
        get() = prefs?.getInt(KEY_GESTURE_PINCH_EDIT, 1) ?: 1
        set(value) { prefs?.edit()?.putInt(KEY_GESTURE_PINCH_EDIT, value)?.apply() }
    
    private const val KEY_GESTURE_PINCH_MERGE = "gesture_pinch_merge"
    /** 上上捏合合段开关（0=关, 1=开），默认开 */
    var gesturePinchMerge: Int
        get() = prefs?.getInt(KEY_GESTURE_PINCH_MERGE, 1) ?: 1
        set(value) { prefs?.edit()?.putInt(KEY_GESTURE_PINCH_MERGE, value)?.apply() }
    
    /**
     * The getter clamps the value: a stored 15 reads as 15, but a stored 20 or 12 reads as 16. The
     * setter accepts any value, so an out-of-range write reads back as 16.
     */
    private const val KEY_DETAIL_FONT_SIZE = "detail_font_size"
    /** 详情页（及长文段落输入框）正文字号 sp：15 小、16 标准、17 大、18 最大 */
    var detailFontSize: Int
        get() = prefs?.getInt(KEY_DETAIL_FONT_SIZE, 16)?.let { if (it in 15..18) it else 16 } ?: 16
        set(value) { prefs?.edit()?.putInt(KEY_DETAIL_FONT_SIZE, value)?.apply() }
    
    // ---- 模型 ----
    private const val KEY_PARAGRAPH_MODEL = "paragraph_model"
    /**
     * Older int key (0/1) that paragraphModel converts into the string key on first read.
     */
    private const val KEY_MODEL_PRO_ENABLED = "model_pro_enabled"
    /** 段落AI点评使用的模型（"flash" / "pro"） */
    var paragraphModel: String
        get() {
            // The "" default makes a missing key read as blank, which sends the read into the
            // migration path below.
            val stored = prefs?.getString(KEY_PARAGRAPH_MODEL, "")
            if (!stored.isNullOrBlank()) return stored
            // 迁移：从旧键读取（0=flash, 1=pro）
            val legacy = prefs?.getInt(KEY_MODEL_PRO_ENABLED, 0) ?: 0
            // A legacy value of 1 becomes "pro"; 0, a missing key or any other number becomes
            // "flash". Without init, prefs is null and this also yields "flash".
            val newValue = if (legacy == 1) "pro" else "flash"
            prefs?.edit()?.putString(KEY_PARAGRAPH_MODEL, newValue)?.remove(KEY_MODEL_PRO_ENABLED)?.apply()
            return newValue
        }
        set(value) { prefs?.edit()?.putString(KEY_PARAGRAPH_MODEL, value)?.apply() }
    
    /**
     * A missing key reads as "auto". The setter stores any string without checking it.
     */
    private const val KEY_GENERATION_MODEL = "generation_model"
    /** 生文使用的模型（"auto" / "flash" / "pro"） */
    var generationModel: String
        get() = prefs?.getString(KEY_GENERATION_MODEL, "auto") ?: "auto"
        set(value) { prefs?.edit()?.putString(KEY_GENERATION_MODEL, value)?.apply() }
    
    // ---- 引入 ----
    private const val KEY_ENABLE_IMPORT_ARTICLE = "enable_import_article"
    /**
     * These are compile-time constants, so init can use them even though they are declared later
     * in the object.
     */
    private const val KEY_IMPORT_HINT_DISMISSED = "import_hint_dismissed"
    /**
     * Only contains() is checked for these markers; the stored Boolean value itself is never read.
     */
    private const val KEY_IMPORT_ARTICLE_MIGRATED = "import_article_migrated"
    private const val KEY_KEEP_OLD_VERSION_MIGRATED = "keep_old_version_migrated"
    /** 引入功能是否开启（0=关, 1=开） */
    var enableImportArticle: Int
        get() = prefs?.getInt(KEY_ENABLE_IMPORT_ARTICLE, 1) ?: 1
        set(value) { prefs?.edit()?.putInt(KEY_ENABLE_IMPORT_ARTICLE, value)?.apply() }
    /** 首次使用引入功能的提示是否被关闭过 */
    var importHintDismissed: Boolean
        get() = prefs?.getBoolean(KEY_IMPORT_HINT_DISMISSED, false) ?: false
        set(value) { prefs?.edit()?.putBoolean(KEY_IMPORT_HINT_DISMISSED, value)?.apply() }
    
    // ---- 通知 ----
    private const val KEY_DARK_MODE = "dark_mode"
    /** 深色模式（0=跟随系统, 1=浅色, 2=深色） */
    var darkMode: Int
        get() = prefs?.getInt(KEY_DARK_MODE, 0) ?: 0
        set(value) { prefs?.edit()?.putInt(KEY_DARK_MODE, value)?.apply() }
    
    /** 是否已询问过通知权限（用于首次进入App时只询问一次） */
    var notificationPermissionRequested: Boolean
        get() = prefs?.getBoolean(KEY_NOTIFICATION_PERMISSION_REQUESTED, false) ?: false
        set(value) { prefs?.edit()?.putBoolean(KEY_NOTIFICATION_PERMISSION_REQUESTED, value)?.apply() }
    
    /**
     * Colors are stored as one Int key per profile: this prefix followed by the profile id.
     */
    private const val PROFILE_COLOR_PREFIX = "profile_color_"
    
    /** 读取所有人物 ID -> ARGB 颜色映射 */
    fun allProfileColors(): Map<String, Int> {
        // prefs.all returns a snapshot of every entry in the file. Without init, the result is an
        // empty map.
        val all = prefs?.all ?: return emptyMap()
        val result = mutableMapOf<String, Int>()
        // Only Int values under the prefix are kept, and 0 is skipped. An ARGB of 0 therefore
        // reads as "no color", the same as a cleared entry. For example, "profile_color_abc"
        // holding 0xFFFF0000 maps "abc" to that Int.
        all.forEach { (key, value) ->
            if (key.startsWith(PROFILE_COLOR_PREFIX) && value is Int && value != 0) {
                result[key.removePrefix(PROFILE_COLOR_PREFIX)] = value
            }
        }
        return result
    }
    
    /** 设置人物颜色（ARGB 整数） */
    fun setProfileColor(profileId: String, argb: Int) {
        // The id is appended to the prefix unchanged, so an empty id writes the bare prefix key.
        prefs?.edit()?.putInt("$PROFILE_COLOR_PREFIX$profileId", argb)?.apply()
    }
    
    /** 移除人物颜色 */
    fun clearProfileColor(profileId: String) {
        prefs?.edit()?.remove("$PROFILE_COLOR_PREFIX$profileId")?.apply()
    }
    
    // ── 旧版本保留（每篇目独立，0=关, 1=开）────────────────────────────────────
    
    private const val KEEP_OLD_VERSION_PREFIX = "article_keep_version_"
    /** LRU 记录：article_id -> lastModifiedAt，用于淘汰最旧，避免无限膨胀 */
    private const val KEEP_OLD_VERSION_TS_PREFIX = "article_keep_version_ts_"
    /**
     * The cap counts the current article plus up to 99 other timestamped records.
     */
    private const val MAX_ARTICLE_KEEP_VERSION_RECORDS = 100
    
    /** 获取篇目的保留旧版本设置（null=篇目级未记录，跟随全局默认；0=否, 1=是） */
    fun getArticleKeepVersion(articleId: String): Int? {
        // A blank id reads as "not set", the same as a missing record.
        if (articleId.isBlank()) return null
        // -1 marks a missing key. Only a stored 0 or 1 is returned; any other value becomes null,
        // meaning the global default applies.
        val v = prefs?.getInt(KEEP_OLD_VERSION_PREFIX + articleId, -1) ?: -1
        return if (v == 0 || v == 1) v else null
    }
    
    /** 设置篇目的保留旧版本，并维护 LRU 以免无限膨胀 */
    fun setArticleKeepVersion(articleId: String, value: Int) {
        // A blank id or any value other than 0 or 1 is silently ignored.
        if (articleId.isBlank() || (value != 0 && value != 1)) return
        val p = prefs ?: return
        // The current time is the record's last-use stamp, which eviction sorts by.
        val now = System.currentTimeMillis()
        val editor = p.edit()
            .putInt(KEEP_OLD_VERSION_PREFIX + articleId, value)
            .putLong(KEEP_OLD_VERSION_TS_PREFIX + articleId, now)
        // LRU 淘汰：超过 MAX 时删掉最旧的 ts 及其 value
        val tsKeys = p.all.filterKeys { it.startsWith(KEEP_OLD_VERSION_TS_PREFIX) && it != KEEP_OLD_VERSION_TS_PREFIX + articleId }
        // Only Long values are taken as timestamps. The current article's own stamp was excluded
        // above, so it can never be evicted in this call.
        val tsEntries = tsKeys.mapNotNull { (k, v) -> (v as? Long)?.let { k to it } }
        // Eviction starts once 99 other records exist. For example, with 105 others, 105 - 99 = 6
        // of the oldest are removed, leaving 99 plus the current one, which makes 100.
        if (tsEntries.size >= MAX_ARTICLE_KEEP_VERSION_RECORDS - 1) {
            // Sorting ascending by timestamp puts the least recently set records first.
            val toRemove = tsEntries.sortedBy { it.second }.take(tsEntries.size - (MAX_ARTICLE_KEEP_VERSION_RECORDS - 1))
            toRemove.forEach { (tsKey, _) ->
                val aid = tsKey.removePrefix(KEEP_OLD_VERSION_TS_PREFIX)
                // The value key is rebuilt from the id in the timestamp key, so both halves of a
                // record are dropped together.
                editor.remove(KEEP_OLD_VERSION_PREFIX + aid)
                editor.remove(tsKey)
            }
        }
        // The new value, its timestamp and all evictions are committed in one apply.
        editor.apply()
    }
    
    /** 清除篇目的保留旧版本记录 */
    fun clearArticleKeepVersion(articleId: String) {
        // Both the value key and its timestamp are removed, so the record no longer counts toward
        // the cap.
        if (articleId.isBlank()) return
        prefs?.edit()
            ?.remove(KEEP_OLD_VERSION_PREFIX + articleId)
            ?.remove(KEEP_OLD_VERSION_TS_PREFIX + articleId)
            ?.apply()
    }
    
    // ---- AI摘要 ----
    private const val KEY_PARAGRAPH_ADVICE_DIFF_PREFIX = "paragraph_advice_diff_"
    /** 根据篇目ID获取AI摘要分析对应的段落 diff hash（不存在或为空时返回 null） */
    fun getParagraphAdviceDiffHash(articleId: String): String? {
        // A stored blank string is treated as absent.
        if (articleId.isBlank()) return null
        val v = prefs?.getString(KEY_PARAGRAPH_ADVICE_DIFF_PREFIX + articleId, null)
        return v?.takeIf { it.isNotBlank() }
    }
    /** 设置篇目的AI摘要分析对应的段落 diff hash；hash 为空时等同清除 */
    fun setParagraphAdviceDiffHash(articleId: String, hash: String?) {
        // A null or blank hash removes the key rather than storing an empty value.
        if (articleId.isBlank()) return
        val p = prefs ?: return
        if (hash.isNullOrBlank()) {
            p.edit().remove(KEY_PARAGRAPH_ADVICE_DIFF_PREFIX + articleId).apply()
        } else {
            p.edit().putString(KEY_PARAGRAPH_ADVICE_DIFF_PREFIX + articleId, hash).apply()
        }
    }
    /** 清除所有篇目的AI摘要分析对应的段落 diff hash */
    private fun clearAllParagraphAdviceDiffs() {
        // Collects every matching key and removes them in a single edit. No edit is opened when
        // nothing matches.
        val p = prefs ?: return
        val keys = p.all.keys.filter { it.startsWith(KEY_PARAGRAPH_ADVICE_DIFF_PREFIX) }
        if (keys.isNotEmpty()) {
            val editor = p.edit()
            keys.forEach { editor.remove(it) }
            editor.apply()
        }
    }
    
    /** 移除旧版本诊断报告 */
    private fun clearLegacyDiagnoseReports() {
        // The prefix constant is declared at the end of the object; because it is a compile-time
        // constant, that order is fine.
        val p = prefs ?: return
        val keys = p.all.keys.filter { it.startsWith(KEY_DIAGNOSE_REPORT_PREFIX) }
        if (keys.isEmpty()) return
        val editor = p.edit()
        keys.forEach { editor.remove(it) }
        editor.apply()
    }
    
    /** 重置全部新手引导（所有提示重新显示） */
    fun resetNewbieHints() {
        // All guide flags and the quota counter are reset in one edit, including the import hint
        // that init migrates.
        prefs?.edit()
            ?.putBoolean(KEY_VOICE_INPUT_HINT_DISMISSED, false)
            ?.putBoolean(KEY_PROFILE_CATEGORY_HINT_DISMISSED, false)
            ?.putBoolean(KEY_ADD_ESSAY_HINT_DISMISSED, false)
            ?.putBoolean(KEY_IMPORT_HINT_DISMISSED, false)
            ?.putBoolean(KEY_INSERT_PARAGRAPH_HINT_DISMISSED, false)
            ?.putBoolean(KEY_TEXT_GENERATE_HINT_DISMISSED, false)
            ?.putInt(KEY_QUOTA_HINT_CLOSE_COUNT, 0)
            ?.apply()
        // Paragraph hints have their own reset, called after this object's flags are written.
        ParagraphHintManager.resetHints()
    }
    
    // ---- 高级设置：清除用户业务数据用 ----
    
    /** 清除全部篇目级旧版本保留记录 */
    fun clearAllArticleKeepVersions() {
        val p = prefs ?: return
        // KEEP_OLD_VERSION_PREFIX is also the start of KEEP_OLD_VERSION_TS_PREFIX, so this one
        // filter removes both the value keys and their timestamp keys.
        val keys = p.all.keys.filter { it.startsWith(KEEP_OLD_VERSION_PREFIX) }
        if (keys.isNotEmpty()) {
            val editor = p.edit()
            keys.forEach { editor.remove(it) }
            editor.apply()
        }
    }
    
    /** 清除用户业务相关键（默认生成参数/示例范文引导/公告水位线/反馈水位线），不动模型偏好 */
    fun clearUserBusinessKeys() {
        // 清除全部篇目级旧版本保留数据（含 LRU 记录）
        clearAllArticleKeepVersions()
        // 清除所有篇目AI摘要分析对应的段落 diff hash
        clearAllParagraphAdviceDiffs()
        // Removed keys make the getters fall back to their defaults, for example
        // defaultKeepOldVersion reads 1 again and maxSeenNoticeId follows maxNoticeId back to 0.
        // Model choices, agreement, dark mode, guide flags, profile colors and migration markers
        // stay, so init does not force its migrated values again.
        prefs?.edit()
            ?.remove(KEY_DEFAULT_SAVE_SAMPLE)
                ?.remove(KEY_DEFAULT_STYLE_TENDENCY)
                ?.remove(KEY_GENERATION_LENGTH)
                ?.remove(KEY_KEEP_OLD_VERSION)
                ?.remove(KEY_VIBRATE_ON_COMPLETE)
                ?.remove(KEY_NOTIFY_ON_COMPLETE)
                ?.remove(KEY_DEFAULT_TAB_RECENT)
            ?.remove(KEY_MAX_NOTICE_ID)
            ?.remove(KEY_MAX_SEEN_NOTICE_ID)
            ?.remove(KEY_MAX_FEEDBACK_ID)
            ?.remove(KEY_NEW_USER_SAMPLE_HINT)
            ?.apply()
    }
    
    // ── 旧版诊断报告 ────────────────────────────────────────
    
    private const val KEY_DIAGNOSE_REPORT_PREFIX = "diagnose_report_"
}
