package com.ralrazo.aiwriter.data.repository

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import com.ralrazo.aiwriter.data.local.AppDatabase
import com.ralrazo.aiwriter.data.local.entity.ReadNoticeIdEntity
import com.ralrazo.aiwriter.data.model.FeedbackMessage
import com.ralrazo.aiwriter.data.model.GeneratedArticle
import com.ralrazo.aiwriter.data.model.Notice
import com.ralrazo.aiwriter.data.model.SampleEssay
import com.ralrazo.aiwriter.data.model.StyleProfile
import com.ralrazo.aiwriter.data.network.dto.ArticleVersionResponse
import com.ralrazo.aiwriter.data.network.dto.SystemProfileResponse
import kotlinx.coroutines.CompletableDeferred

object AppRepository {

    @Volatile
    private var cachedSystemProfile: SystemProfileResponse? = null

    private var database: AppDatabase? = null

    @Volatile
    private var silentRecoverySwitch: Boolean = false

    // ── 内部缓存 ───

    private val initDeferred = CompletableDeferred<Unit>()
    private val _styleProfiles = mutableListOf<StyleProfile>()
    private val _sampleEssays = mutableListOf<SampleEssay>()

    // 缓存数据（内存中）
    private val _recentArticles = mutableListOf<GeneratedArticle>()
    private val _generatedArticleDetailCache = mutableMapOf<String, GeneratedArticle>()
    private val _articleDetailVersionCache = mutableMapOf<Int, MutableList<GeneratedArticle>>()
    /**
     * Access-ordered map: every get or put moves the key to the end, and once there are more than
     * 100 entries the least recently used one is evicted.
     */
    private val _generatedArticlesByAIdMap = object : LinkedHashMap<String, MutableList<GeneratedArticle>>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, MutableList<GeneratedArticle>>?) = size > 100
    }
    /**
     * Same access-order eviction as the map above, capped at 20 entries.
     */
    private val _generatedArticlesByPIdMap = object : LinkedHashMap<String, MutableList<GeneratedArticle>>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, MutableList<GeneratedArticle>>?) = size > 20
    }
    var currentRecentFreeFilter: String = "all"
    var currentRecentProfileFilter: Int? = null

    fun initDatabase(db: AppDatabase) {
        // Assigned before complete() so that any coroutine released from await() sees a non-null
        // database.
        database = db
        initDeferred.complete(Unit)
    }

    // 等待 initDatabase 完成后返回数据库实例
    private suspend fun requireDatabase(): AppDatabase {
        // Suspends until initDatabase has run at least once. After that, the !! below cannot
        // throw.
        initDeferred.await()
        return database!!
    }

    // 生成提交计数器
    private val _generationSubmitCount = mutableStateOf(0)
    val generationSubmitCount: Int get() = _generationSubmitCount.value
    fun notifyGenerationSubmitted() {
        // A submission also bumps the quota tick, so the next shouldFetchQuota call returns true.
        _generationSubmitCount.value++
        // 同时通知配额变化
        notifyQuotaChanged()
    }

    /** 重置提交计数 */
    fun resetGenerationSubmitFlag() {
        _generationSubmitCount.value = 0
    }

    // 后台任务完成计数器
    private val _taskCompletionTick = mutableStateOf(0)
    val taskCompletionTick: Int get() = _taskCompletionTick.value
    fun notifyTaskCompletion() {
        _taskCompletionTick.value++
    }

    // 段落前台等待：记录当前正在前台等待的段落任务 ID
    @Volatile
    var foregroundParagraphWaitId: String? = null

    // 生成删除计数器
    private val _generationDeletionTick = mutableStateOf(0)
    val generationDeletionTick: Int get() = _generationDeletionTick.value
    private fun notifyGenerationDeleted() { _generationDeletionTick.value++ }
    /**
     * Resetting to 0 lets the next deletion show up as 1 again.
     */
    fun consumeGenerationDeletionTick() { _generationDeletionTick.value = 0 }

    // 当前版本变化计数器
    private val _currentVersionChangeTick = mutableStateOf(0)
    val currentVersionChangeTick: Int get() = _currentVersionChangeTick.value
    private fun notifyCurrentVersionChanged() { _currentVersionChangeTick.value++ }
    fun consumeCurrentVersionChangeTick() { _currentVersionChangeTick.value = 0 }

    // Profile 变更计数器
    private val _profileChangeTick = mutableStateOf(0)
    val profileChangeTick: Int get() = _profileChangeTick.value
    fun notifyProfileChanged() { _profileChangeTick.value++ }

    // 配额变动计数器，配合 lastQuotaFetchTick 判断是否需要重新拉取配额
    private val _quotaChangeTick = mutableStateOf(0)
    val quotaChangeTick: Int get() = _quotaChangeTick.value
    private var lastQuotaFetchTick: Int = -1
    fun shouldFetchQuota(tick: Int): Boolean {
        // Any tick other than the last fetched one counts as a change. The first call with tick 0
        // returns true because the last tick starts at -1.
        val result = tick != lastQuotaFetchTick
        Log.d("UserQuota", "shouldFetchQuota(tick=$tick, last=$lastQuotaFetchTick) = $result")
        return result
    }
    fun markQuotaFetched(tick: Int) {
        Log.d("UserQuota", "markQuotaFetched: $lastQuotaFetchTick → $tick")
        lastQuotaFetchTick = tick
    }
    fun notifyQuotaChanged() {
        val prev = _quotaChangeTick.value
        Log.d("UserQuota", "notifyQuotaChanged: $prev → ${_quotaChangeTick.value + 1}")
        _quotaChangeTick.value++
    }

    // 身份验证计数器
    private val _authChangeTick = mutableStateOf(0)
    val authChangeTick: Int get() = _authChangeTick.value
    fun notifyAuthChanged() {
        val prev = _authChangeTick.value
        Log.d("UserAuth", "notifyAuthChanged: $prev → ${_authChangeTick.value + 1}")
        _authChangeTick.value++
    }

    // 使用率缓存，初始为 -1.0
    private val _cachedUsagePercent = mutableStateOf(-1.0)
    val cachedUsagePercentState: State<Double> get() = _cachedUsagePercent
    fun updateCachedUsagePercent(percent: Double) { _cachedUsagePercent.value = percent }

    // 配额状态缓存，初始为 -2
    private val _cachedQuotaStatus = mutableStateOf(-2)
    val cachedQuotaStatusState: State<Int> get() = _cachedQuotaStatus
    fun updateCachedQuotaStatus(status: Int) { _cachedQuotaStatus.value = status }

    // dismissed label 集合
    val dismissedLabelIds = mutableSetOf<String>()

    // dismissed 段落 label 集合
    val dismissedParagraphLabelIds = mutableSetOf<String>()

    // 文章版本历史缓存
    private val _articleVersionsCache = mutableMapOf<Int, List<ArticleVersionResponse>>()

    // 公告缓存（内存）
    private val _cachedNotices = mutableListOf<Notice>()
    /**
     * Returns a snapshot copy, so callers cannot mutate the cache.
     */
    fun getCachedNotices(): List<Notice> = _cachedNotices.toList()
    fun initNoticeCache(notices: List<Notice>) {
        _cachedNotices.clear()
        _cachedNotices.addAll(notices)
    }

    // 已读公告 ID 集合（内存，Room DAO 为持久化后端）
    @Volatile
    private var _readNoticeIds: Set<Int> = emptySet()

    /**
     * Replaces the set as a whole, never merges it.
     */
    fun initReadNoticeIds(ids: Set<Int>) { _readNoticeIds = ids }
    fun getReadNoticeIds(): Set<Int> = _readNoticeIds

    // 仅保留仍可见的已读公告 ID，并整体重写持久化记录
    suspend fun markNoticeRead(noticeId: Int, visibleIds: Set<Int>) {
        // Keeps only IDs that are still visible. For example, read {1, 2}, marking 3 with visible
        // {2, 3} leaves {2, 3}.
        _readNoticeIds = (_readNoticeIds + noticeId) intersect visibleIds
        val database = requireDatabase()
        // Rewrites the whole table. If insertAll fails after deleteAll, the stored set is empty
        // while memory still holds the new set.
        database.readNoticeIdDao().deleteAll()
        database.readNoticeIdDao().insertAll(_readNoticeIds.map { id ->
            ReadNoticeIdEntity(id)
        })
    }

    // 反馈信息缓存
    private val _cachedFeedback = mutableListOf<FeedbackMessage>()

    /**
     * Runs on first access to the object, before the property initializers declared below this
     * block.
     */
    init {
        seedData()
    }

    private val _userSwitchTick = mutableStateOf(0)
}
