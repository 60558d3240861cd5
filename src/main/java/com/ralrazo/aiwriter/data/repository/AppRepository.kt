/*
 * Keeps the app's shared client-side state for its writing features. It holds in-memory caches of
 * style profiles, sample essays and generated articles, notice and feedback lists that are
 * mirrored to Room, and Compose state counters that screens read to know when to refresh. Most
 * network methods call RetrofitClient and pass failures back unchanged as a NetworkResult. On
 * success they rewrite every cache that can hold the affected article, bump a counter, and update
 * PendingTaskRepository, RecentlyBrowsedRepository, SettingsManager and the notification helpers.
 * Suspend methods that touch Room wait until initDatabase has run, and several submit calls treat
 * a success code with no usable data as a successful submission backed by a locally built
 * placeholder.
 */
package com.ralrazo.aiwriter.data.repository

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import com.ralrazo.aiwriter.data.local.AppDatabase
import com.ralrazo.aiwriter.data.local.entity.ReadNoticeIdEntity
import com.ralrazo.aiwriter.data.local.entity.toEntity
import com.ralrazo.aiwriter.data.model.FeedbackMessage
import com.ralrazo.aiwriter.data.model.GeneratedArticle
import com.ralrazo.aiwriter.data.model.Notice
import com.ralrazo.aiwriter.data.model.SampleEssay
import com.ralrazo.aiwriter.data.model.StyleProfile
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.network.RetrofitClient
import com.ralrazo.aiwriter.data.network.dto.ApiResponse
import com.ralrazo.aiwriter.data.network.dto.ArticleContentChangeResponse
import com.ralrazo.aiwriter.data.network.dto.ArticleStyleResponse
import com.ralrazo.aiwriter.data.network.dto.ArticleTitleResponse
import com.ralrazo.aiwriter.data.network.dto.ArticleVersionResponse
import com.ralrazo.aiwriter.data.network.dto.DiagnoseRequest
import com.ralrazo.aiwriter.data.network.dto.DiagnoseResponse
import com.ralrazo.aiwriter.data.network.dto.ExtractPointsResponse
import com.ralrazo.aiwriter.data.network.dto.GenerateRequest
import com.ralrazo.aiwriter.data.network.dto.GenerateResponse
import com.ralrazo.aiwriter.data.network.dto.ImportArticleRequest
import com.ralrazo.aiwriter.data.network.dto.ImportArticleResponse
import com.ralrazo.aiwriter.data.network.dto.ParagraphDeleteRequest
import com.ralrazo.aiwriter.data.network.dto.ParagraphInsertRequest
import com.ralrazo.aiwriter.data.network.dto.ParagraphInsertTextRequest
import com.ralrazo.aiwriter.data.network.dto.ParagraphPendingResponse
import com.ralrazo.aiwriter.data.network.dto.ParagraphRegenerateRequest
import com.ralrazo.aiwriter.data.network.dto.ParagraphRegenerateResponse
import com.ralrazo.aiwriter.data.network.dto.ParagraphRegenerateTextRequest
import com.ralrazo.aiwriter.data.network.dto.SampleEssayRequest
import com.ralrazo.aiwriter.data.network.dto.StyleProfileColorRequest
import com.ralrazo.aiwriter.data.network.dto.StyleProfileRequest
import com.ralrazo.aiwriter.data.network.dto.SystemProfileResponse
import com.ralrazo.aiwriter.data.network.dto.TitleAdoptRequest
import com.ralrazo.aiwriter.data.network.dto.TitleAdoptResponse
import com.ralrazo.aiwriter.data.network.dto.TitlePendingResponse
import com.ralrazo.aiwriter.data.network.dto.TitleRecommendRequest
import com.ralrazo.aiwriter.data.network.dto.TitleRecommendResponse
import com.ralrazo.aiwriter.data.network.dto.UpdateArticleContentRequest
import com.ralrazo.aiwriter.data.network.dto.UpdateArticlePointsRequest
import com.ralrazo.aiwriter.data.network.dto.UpdateArticleTitleRequest
import com.ralrazo.aiwriter.data.network.dto.UpdateArticleTitleResponse
import com.ralrazo.aiwriter.data.network.dto.WebFetchRequest
import com.ralrazo.aiwriter.data.network.dto.WebFetchResponse
import com.ralrazo.aiwriter.data.network.dto.parseIsoTimeToMillis
import com.ralrazo.aiwriter.util.ContentHashUtil
import com.ralrazo.aiwriter.util.NotificationHelper
import com.ralrazo.aiwriter.util.ParagraphSplitter
import com.ralrazo.aiwriter.util.ProfileColorState
import com.ralrazo.aiwriter.util.SettingsManager
import com.ralrazo.aiwriter.util.estimatedWordsForScope
import com.ralrazo.aiwriter.util.parseProfileColorHex
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import retrofit2.HttpException

/**
 * A single instance holds every field below for the whole process, so a cache changed by one
 * caller is seen by every later read from any other caller. The caches are plain mutable
 * collections, and several list getters hand out toList copies rather than the live collection.
 */
@Suppress("ObjectPropertyName")
object AppRepository {

    /**
     * Written only by prefetchSystemProfile on a successful fetch and cleared by
     * clearAllUserCaches. It is volatile so a reader on another thread sees the latest reference;
     * a failed prefetch keeps whatever value was here before.
     */
    @Volatile
    private var cachedSystemProfile: SystemProfileResponse? = null

    /**
     * Stays null until initDatabase assigns it. It is read only through requireDatabase, which
     * waits on initDeferred first, so the non-null assertion there runs only after the assignment.
     */
    private var database: AppDatabase? = null

    /**
     * Records whether the most recent notifyUserSwitched call came from silent recovery. It keeps
     * that value until the next switch and is exposed through isSilentRecoverySwitch.
     */
    @Volatile
    private var silentRecoverySwitch: Boolean = false

    // ── 内部缓存 ───

    private val initDeferred = CompletableDeferred<Unit>()
    /**
     * Holds style profiles in display order. Local adds and creates insert at index 0, and
     * fetchStyleProfilesFromNetwork clears the list and refills it in server order. Profiles are
     * matched by their string id everywhere in this object.
     */
    private val _styleProfiles = mutableListOf<StyleProfile>()
    /**
     * Holds sample essays for all profiles in one list; lookups filter by profileId or id strings.
     * It starts with the six essays from seedData and is emptied by clearAllUserCaches.
     */
    private val _sampleEssays = mutableListOf<SampleEssay>()

    // 缓存数据（内存中）
    private val _recentArticles = mutableListOf<GeneratedArticle>()
    /**
     * Detail cache keyed by generated article id. Entries keep full content, unlike the list
     * copies elsewhere. upsertArticleToDetailCache merges server data into an existing entry
     * instead of replacing it.
     */
    private val _generatedArticleDetailCache = mutableMapOf<String, GeneratedArticle>()
    /**
     * Finished versions grouped by generateArticleStyleId. Only upsertArticleToDetailCache adds to
     * it, and only for articles with a positive style id and done == 1. The shared update helper
     * does not reach this cache; deleteArticleFromAllCaches removes matching ids from every group.
     */
    private val _articleDetailVersionCache = mutableMapOf<Int, MutableList<GeneratedArticle>>()
    /**
     * Lists of generated articles keyed by sample essay id. The third constructor argument true
     * makes this an access-order map, so each get or getOrPut moves the key to the end. After an
     * insertion, removeEldestEntry drops the least recently used key once the size exceeds 100;
     * putting a 101st distinct key evicts the key untouched the longest.
     */
    private val _generatedArticlesByAIdMap = object : LinkedHashMap<String, MutableList<GeneratedArticle>>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, MutableList<GeneratedArticle>>?) = size > 100
    }
    /**
     * Same access-order map keyed by profile id, capped at 20 keys. The twenty-first distinct
     * profile id written through put or getOrPut evicts the profile list read or written least
     * recently. An evicted list is simply gone until fetchGeneratedArticlesFromNetwork fills it
     * again.
     */
    private val _generatedArticlesByPIdMap = object : LinkedHashMap<String, MutableList<GeneratedArticle>>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, MutableList<GeneratedArticle>>?) = size > 20
    }
    /**
     * Mirrors the filter of the recent list on screen. insertPlaceholderToAllCaches reads it: "0"
     * and "1" admit only articles whose isFree equals that digit, and any other string admits all.
     * clearAllUserCaches resets it to "all".
     */
    var currentRecentFreeFilter: String = "all"
    /**
     * Profile filter for the recent list; null admits every profile. Otherwise a placeholder
     * enters the recent list only when its profileId equals this number as a string.
     */
    var currentRecentProfileFilter: Int? = null

    /**
     * Must be called once before any suspend method that uses Room, because requireDatabase blocks
     * until the deferred completes. Calling it again replaces the database reference, but the
     * deferred is already complete and stays that way.
     */
    fun initDatabase(db: AppDatabase) {
        database = db
        initDeferred.complete(Unit)
    }

    // 等待 initDatabase 完成后返回数据库实例
    private suspend fun requireDatabase(): AppDatabase {
        // Suspends every Room caller that arrives before initDatabase. After completion the await
        // returns immediately, and database has been set because initDatabase assigns it before
        // completing the deferred.
        initDeferred.await()
        return database!!
    }

    // 生成提交计数器
    private val _generationSubmitCount = mutableStateOf(0)
    /**
     * Backed by Compose state, so a composable that reads this getter is recomposed when a submit
     * flow increments it or resetGenerationSubmitFlag clears it.
     */
    val generationSubmitCount: Int get() = _generationSubmitCount.value
    fun notifyGenerationSubmitted() {
        // Each generation submit also marks quota as changed, so one call moves both the submit
        // counter and the quota counter by one.
        _generationSubmitCount.value++
        // 同时通知配额变化
        notifyQuotaChanged()
    }

    /** 重置提交计数 */
    fun resetGenerationSubmitFlag() {
        // Sets the counter back to zero so that an observer can treat any later nonzero value as a
        // new submission.
        _generationSubmitCount.value = 0
    }

    // 后台任务完成计数器
    private val _taskCompletionTick = mutableStateOf(0)
    /**
     * Compose-backed counter that only increases through notifyTaskCompletion and is reset to zero
     * by clearAllUserCaches.
     */
    val taskCompletionTick: Int get() = _taskCompletionTick.value
    fun notifyTaskCompletion() {
        // Increments the tick so that composables reading taskCompletionTick recompose after a
        // background task finishes.
        _taskCompletionTick.value++
    }

    // 段落前台等待：记录当前正在前台等待的段落任务 ID
    @Volatile
    var foregroundParagraphWaitId: String? = null

    // 生成删除计数器
    private val _generationDeletionTick = mutableStateOf(0)
    /**
     * Incremented by both article delete flows after their caches are cleaned. Observers read the
     * value and call consumeGenerationDeletionTick to set it back to zero.
     */
    val generationDeletionTick: Int get() = _generationDeletionTick.value
    private fun notifyGenerationDeleted() { _generationDeletionTick.value++ }
    /**
     * Clearing to zero lets an observer detect the next deletion as a change from 0 to 1, whatever
     * the count was before.
     */
    fun consumeGenerationDeletionTick() { _generationDeletionTick.value = 0 }

    // 当前版本变化计数器
    private val _currentVersionChangeTick = mutableStateOf(0)
    /**
     * Raised only by syncCurrentVersionInCaches when a recent list entry is rewritten to point at
     * the current version.
     */
    val currentVersionChangeTick: Int get() = _currentVersionChangeTick.value
    /**
     * Private, so only the content and paragraph flows in this object can raise it.
     */
    private fun notifyCurrentVersionChanged() { _currentVersionChangeTick.value++ }
    /**
     * Resets to zero after the observer has reacted, in the same way as
     * consumeGenerationDeletionTick.
     */
    fun consumeCurrentVersionChangeTick() { _currentVersionChangeTick.value = 0 }

    // Profile 变更计数器
    private val _profileChangeTick = mutableStateOf(0)
    /**
     * Compose-backed counter that callers raise with notifyProfileChanged; clearAllUserCaches sets
     * it back to zero.
     */
    val profileChangeTick: Int get() = _profileChangeTick.value
    /**
     * Public, with no argument, so any profile edit can force readers of profileChangeTick to
     * recompose.
     */
    fun notifyProfileChanged() { _profileChangeTick.value++ }

    // 配额变动计数器，配合 lastQuotaFetchTick 判断是否需要重新拉取配额
    private val _quotaChangeTick = mutableStateOf(0)
    /**
     * Current quota generation. Readers compare it with lastQuotaFetchTick through
     * shouldFetchQuota to decide whether the cached quota is stale.
     */
    val quotaChangeTick: Int get() = _quotaChangeTick.value
    /**
     * Starts at -1 so that the first check with tick 0 returns true. clearAllUserCaches sets it
     * back to -1 for the same reason.
     */
    private var lastQuotaFetchTick: Int = -1
    /**
     * Pure comparison with no side effect. With last = 2, ticks 3 and 2 give true and false. After
     * markQuotaFetched(3), tick 3 gives false until notifyQuotaChanged moves the tick to 4.
     */
    fun shouldFetchQuota(tick: Int): Boolean {
        val result = tick != lastQuotaFetchTick
        Log.d("UserQuota", "shouldFetchQuota(tick=$tick, last=$lastQuotaFetchTick) = $result")
        return result
    }
    /**
     * The caller passes the tick value it fetched for, not the current one, so a change that
     * arrives during the fetch still leaves the two values unequal.
     */
    fun markQuotaFetched(tick: Int) {
        Log.d("UserQuota", "markQuotaFetched: $lastQuotaFetchTick → $tick")
        lastQuotaFetchTick = tick
    }
    /**
     * Reads the old value first only to log the transition, such as 4 → 5; the increment below is
     * what observers react to.
     */
    fun notifyQuotaChanged() {
        val prev = _quotaChangeTick.value
        Log.d("UserQuota", "notifyQuotaChanged: $prev → ${_quotaChangeTick.value + 1}")
        _quotaChangeTick.value++
    }

    // 身份验证计数器
    private val _authChangeTick = mutableStateOf(0)
    /**
     * Compose-backed counter for sign-in state changes; nothing in this object resets it.
     */
    val authChangeTick: Int get() = _authChangeTick.value
    /**
     * Logs the old and next value, then increments so composables reading authChangeTick
     * recompose.
     */
    fun notifyAuthChanged() {
        val prev = _authChangeTick.value
        Log.d("UserAuth", "notifyAuthChanged: $prev → ${_authChangeTick.value + 1}")
        _authChangeTick.value++
    }

    // 使用率缓存，初始为 -1.0
    private val _cachedUsagePercent = mutableStateOf(-1.0)
    /**
     * Exposed as read-only State so callers can observe it but must go through
     * updateCachedUsagePercent to change it. -1.0 means no value has been stored yet, and
     * clearAllUserCaches restores that.
     */
    val cachedUsagePercentState: State<Double> get() = _cachedUsagePercent
    /**
     * Stores whatever percentage the caller passes, with no range check.
     */
    fun updateCachedUsagePercent(percent: Double) { _cachedUsagePercent.value = percent }

    // 配额状态缓存，初始为 -2
    private val _cachedQuotaStatus = mutableStateOf(-2)
    /**
     * Exposed as read-only State. Its starting value is -2, and only updateCachedQuotaStatus
     * changes it.
     */
    val cachedQuotaStatusState: State<Int> get() = _cachedQuotaStatus
    /**
     * Stores the status code as given, with no validation.
     */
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
     * Returns a copy, so callers cannot change the cache through the returned list.
     */
    fun getCachedNotices(): List<Notice> = _cachedNotices.toList()
    /**
     * Replaces the whole list, for example with rows loaded from Room. It writes nothing back to
     * Room.
     */
    fun initNoticeCache(notices: List<Notice>) {
        _cachedNotices.clear()
        _cachedNotices.addAll(notices)
    }

    // 已读公告 ID 集合（内存，Room DAO 为持久化后端）
    @Volatile
    private var _readNoticeIds: Set<Int> = emptySet()

    /**
     * Replaces the in-memory set with the ids loaded from Room at start-up.
     */
    fun initReadNoticeIds(ids: Set<Int>) { _readNoticeIds = ids }
    /**
     * Returns the current immutable set; the volatile field means the latest assignment from
     * another thread is seen.
     */
    fun getReadNoticeIds(): Set<Int> = _readNoticeIds

    // 仅保留仍可见的已读公告 ID，并整体重写持久化记录
    suspend fun markNoticeRead(noticeId: Int, visibleIds: Set<Int>) {
        // Adds the id, then keeps only ids still visible. For example, read {1, 2}, marking 3 with
        // visible {2, 3, 4} gives {2, 3}, so ids of notices no longer shown drop out of both
        // memory and storage.
        _readNoticeIds = (_readNoticeIds + noticeId) intersect visibleIds
        // Waits for initDatabase, so this call does not finish before the database has been
        // provided.
        val database = requireDatabase()
        // The table is cleared and rewritten from the set instead of diffed. With an empty set the
        // table stays empty after the delete.
        database.readNoticeIdDao().deleteAll()
        database.readNoticeIdDao().insertAll(_readNoticeIds.map { id ->
            ReadNoticeIdEntity(id)
        })
    }

    // 反馈信息缓存
    private val _cachedFeedback = mutableListOf<FeedbackMessage>()

    /**
     * Runs on first access to the object, so the six seed essays exist before any caller reads
     * _sampleEssays.
     */
    init {
        seedData()
    }

    /**
     * Counter for account switches, read through getUserSwitchTick and raised only by
     * notifyUserSwitched.
     */
    private val _userSwitchTick = mutableStateOf(0)


    /** 合并新拉取的公告到全局缓存（新公告置于列表头部），并写入 Room。 */
    suspend fun mergeNewNotices(newNotices: List<Notice>) {
        // Ids already cached are collected once so the filter below runs in linear time over the
        // new batch.
        val existingIds = _cachedNotices.map { it.id }.toSet()
        val trulyNew = newNotices.filter { it.id !in existingIds }
        // When the whole batch is already cached, this returns without touching the list or
        // waiting on Room.
        if (trulyNew.isEmpty()) return
        // New notices go to the head in the order given, ahead of the older cached ones.
        _cachedNotices.addAll(0, trulyNew)
        // Only the new notices are inserted into Room, converted to entities.
        requireDatabase().noticeDao().insertAll(trulyNew.map { it.toEntity() })
    }

    // ──────────────────────────── 意见反馈 ────────────────────────────

    fun getCachedFeedback(): List<FeedbackMessage> = _cachedFeedback.toList()

    /** 用给定消息替换内存中的反馈列表。 */
    fun initFeedbackCache(messages: List<FeedbackMessage>) {
        _cachedFeedback.clear()
        _cachedFeedback.addAll(messages)
    }

    /** 合并新拉取的消息到缓存和 Room。 */
    suspend fun mergeNewFeedback(newMessages: List<FeedbackMessage>) {
        // Same de-duplication by id as for notices, but new feedback is appended at the end
        // instead of the head.
        val existingIds = _cachedFeedback.map { it.id }.toSet()
        val trulyNew = newMessages.filter { it.id !in existingIds }
        if (trulyNew.isEmpty()) return
        // Appending keeps the cached feedback in arrival order, oldest first.
        _cachedFeedback.addAll(trulyNew)
        // Only the new messages are inserted, converted with toEntity; this waits for
        // initDatabase.
        requireDatabase().feedbackDao().insertAll(trulyNew.map { it.toEntity() })
    }

    /** 删除指定 userId 的所有消息。 */
    suspend fun removeFeedbackByUserId(userId: Int) {
        // removeAll reports whether anything matched, so Room is touched only when the cache held
        // a message of that user.
        val removed = _cachedFeedback.removeAll { it.userId == userId }
        if (removed) requireDatabase().feedbackDao().deleteByUserId(userId)
    }

    /**
     * Returns the last successful prefetch, or null before one succeeds and after
     * clearAllUserCaches.
     */
    fun getCachedSystemProfile(): SystemProfileResponse? = cachedSystemProfile

    /**
     * On success the result replaces the cache. On a client or server error it is only logged and
     * the previous value stays.
     */
    suspend fun prefetchSystemProfile() {
        when (val result = fetchSystemProfile()) {
            is NetworkResult.Success -> {
                // This volatile write is what getCachedSystemProfile returns from now on.
                cachedSystemProfile = result.data
                Log.d("AppRepository", "System profile cached: profileId=${result.data.profileId}, articleId=${result.data.articleId}")
            }
            is NetworkResult.ClientError -> {
                Log.w("AppRepository", "prefetchSystemProfile client error: ${result.message}")
            }
            is NetworkResult.ServerError -> {
                Log.w("AppRepository", "prefetchSystemProfile server error: ${result.message}")
            }
        }
    }

    /**
     * Seeds six finished sample essays, two each for profiles p1, p2 and p3. The essays are spaced
     * one day apart going back from now, so e1 is the oldest and e6 the newest.
     */
    private fun seedData() {
        val now = System.currentTimeMillis()
        // One day in milliseconds: 24 × 3600 × 1000 = 86,400,000. The L suffix makes the product a
        // Long.
        val day = 24 * 3600 * 1000L

        // addAll keeps the listed order, so the oldest seed essay sits first in the list.
        _sampleEssays.addAll(listOf(
            SampleEssay("e1", "p1", "《狂人日记》节选",
                "我翻开历史一查，这历史没有年代，歪歪斜斜的每页上都写着'仁义道德'几个字。我横竖睡不着，仔细看了半夜，才从字缝里看出字来，满本都写着两个字是'吃人'！",
                done = 1, createdAt = now - 6 * day, mtime = now - 6 * day),
            SampleEssay("e2", "p1", "《故乡》节选",
                "我想：希望是本无所谓有，无所谓无的。这正如地上的路；其实地上本没有路，走的人多了，也便成了路。",
                done = 1, createdAt = now - 5 * day, mtime = now - 5 * day),
            SampleEssay("e3", "p2", "《活着》节选",
                "人是为活着本身而活着，而不是为了活着之外的任何事物而活着。",
                done = 1, createdAt = now - 4 * day, mtime = now - 4 * day),
            SampleEssay("e4", "p2", "《许三观卖血记》节选",
                "事情都是被逼出来的，人只有被逼上绝路了，才会有办法，没上绝路以前，不是没想到办法，就是想到了也不知道该不该去做。",
                done = 1, createdAt = now - 3 * day, mtime = now - 3 * day),
            SampleEssay("e5", "p3", "《人间草木》节选",
                "如果你来访我，我不在，请和我门外的花坐一会儿。它们很温暖，我注视它们很多很多日子了。",
                done = 1, createdAt = now - 2 * day, mtime = now - 2 * day),
            SampleEssay("e6", "p3", "《食事》节选",
                "一个人的口味要宽一点、杂一点，南甜北咸东辣西酸，都去尝尝。对食物如此，对文化也应该这样。",
                done = 1, createdAt = now - 1 * day, mtime = now - 1 * day)
        ))
    }


    /**
     * The local cascade runs only after the server confirms the delete; on an error the caches
     * stay untouched and the error is returned as is. Unlike the local delete, this method is a
     * suspend call that waits for the network.
     */
    suspend fun deleteStyleProfileFromNetwork(id: String): NetworkResult<Unit> {
        val result = RetrofitClient.safeApiCall { RetrofitClient.apiService.deleteStyleProfile(id) }
        when (result) {
            is NetworkResult.Success -> {
                // Remove the profile locally together with its essays, articles and cached articles
                _styleProfiles.removeAll { it.id == id }
                // Essays whose profileId is this id go with the profile.
                _sampleEssays.removeAll { it.profileId == id }
                // Recent articles of this profile are removed too, but other article caches such
                // as the detail cache keep their entries.
                _recentArticles.removeAll { it.profileId == id }
                // Drops the whole per-profile list at once instead of filtering its items.
                _generatedArticlesByPIdMap.remove(id)
            }
            is NetworkResult.ClientError -> {}
            is NetworkResult.ServerError -> {}
        }
        // Success and both error kinds are returned unchanged.
        return result
    }
    /** Get the full list of style profiles */
    fun getStyleProfiles(): List<StyleProfile> = _styleProfiles.toList()

    /** Find a single style profile by ID */
    fun getStyleProfileById(id: String): StyleProfile? =
        _styleProfiles.firstOrNull { it.id == id }

    /**
     * Add a style profile.
     */
    fun addStyleProfile(profile: StyleProfile) {
        // Adds at the front with no duplicate check, so adding the same id twice leaves two
        // entries.
        _styleProfiles.add(0, profile) // Insert at the front (most recent)
    }

    /**
     * Delete a style profile and cascade-delete associated sample essays and articles.
     */
    fun deleteStyleProfile(id: String) {
        // Purely local: removes the profile, its essays, its recent articles and its per-profile
        // article list in one pass, with no network call.
        _styleProfiles.removeAll { it.id == id }
        _sampleEssays.removeAll { it.profileId == id }
        _recentArticles.removeAll { it.profileId == id }
        _generatedArticlesByPIdMap.remove(id)
    }

    // ==================== Remote CRUD: Style Profile ====================

    /**
     * Fetch style profiles from remote, convert DTOs to domain models,
     * and populate the local cache. Returns the error result unchanged on failure.
     */
    suspend fun fetchStyleProfilesFromNetwork(): NetworkResult<List<StyleProfile>> {
        // Success replaces the whole local profile list; on failure the cache is kept and the
        // error returned.
        val result = RetrofitClient.safeApiCall { RetrofitClient.apiService.getStyleProfiles() }
        return when (result) {
            is NetworkResult.Success -> {
                val dtos = result.data
                // Conversion of DTOs to domain objects runs before the cache is cleared, so a
                // complete new list is built first.
                val domainProfiles = dtos.map { it.toDomain() }

                // Populate local cache
                _styleProfiles.clear()
                // The list is cleared on the line above and refilled here in server order.
                _styleProfiles.addAll(domainProfiles)

                // Register each profile's color in ProfileColorState
                for (profile in domainProfiles) {
                    // Colours that do not parse give null and leave that profile's entry in
                    // ProfileColorState as it was.
                    val color = parseProfileColorHex(profile.color)
                    if (color != null) {
                        ProfileColorState.set(profile.id, color)
                    }
                }

                // Returns a copy of the refreshed cache, not the raw list of converted DTOs.
                NetworkResult.Success(_styleProfiles.toList())
            }
            is NetworkResult.ClientError -> result
            is NetworkResult.ServerError -> result
        }
    }


    /**
     * Creates a profile on the server and on success places it at the head of the local list with
     * its colour registered.
     */
    suspend fun createStyleProfileToNetwork(
        name: String,
        description: String,
        isSample: Int? = null,
        color: String? = null,
    ): NetworkResult<StyleProfile> {
        // Only name, description, isSample and color are sent; the nullable fields are passed as
        // given.
        val request = StyleProfileRequest(
            name = name,
            description = description,
            isSample = isSample,
            color = color,
        )
        val apiResult = RetrofitClient.safeApiCall {
            RetrofitClient.apiService.createStyleProfile(request)
        }

        return when (apiResult) {
            is NetworkResult.Success -> {
                // A conversion failure is reported as a ServerError with code -1, even though the
                // server did create the profile.
                try {
                    val profile = apiResult.data.toDomain()
                    // Keep the requested color when the server returns none
                    val normalizedProfile = if (profile.color.isBlank() && !color.isNullOrBlank()) {
                        // Example: the request sent a colour string and the server returned a
                        // blank colour, so the requested string is kept.
                        profile.copy(color = color)
                    } else {
                        profile
                    }
                    // Added at the front without removing an existing entry of the same id.
                    _styleProfiles.add(0, normalizedProfile)
                    val profileColor = parseProfileColorHex(normalizedProfile.color)
                    if (profileColor != null) {
                        // Registers the colour only when it parses.
                        ProfileColorState.set(normalizedProfile.id, profileColor)
                    }
                    NetworkResult.Success(normalizedProfile)
                } catch (e: Exception) {
                    // Reloads the whole profile list so the cache matches the server after the
                    // failed conversion.
                    fetchStyleProfilesFromNetwork()
                    NetworkResult.ServerError(-1, "数据转换异常: ${e.message}", e)
                }
            }

            is NetworkResult.ClientError -> apiResult

            is NetworkResult.ServerError -> apiResult
        }
    }

    /**
     * The id goes to the API as an Int, while the local match below uses the id of the returned
     * profile.
     */
    suspend fun updateStyleProfileToNetwork(
        id: Int,
        name: String,
        description: String,
        isSample: Int? = null,
    ): NetworkResult<StyleProfile> {
        val request = StyleProfileRequest(
            name = name,
            description = description,
            isSample = isSample,
        )
        // The request sends no colour here, so colour changes go through
        // updateStyleProfileColorToNetwork.
        val apiResult = RetrofitClient.safeApiCall {
            RetrofitClient.apiService.updateStyleProfile(
                id = id,
                request = request,
            )
        }

        return when (apiResult) {
            is NetworkResult.Success -> {
                try {
                    val updatedProfile = apiResult.data.toDomain()
                    // If the profile is not cached, nothing is inserted; the call still returns
                    // Success with the server profile.
                    val index = _styleProfiles.indexOfFirst { it.id == updatedProfile.id }
                    if (index >= 0) {
                        // Fields from the server replace the local ones, except for the fallbacks
                        // noted below.
                        val oldProfile = _styleProfiles[index]
                        // Blank color and zero timestamps from the server keep the local values
                        _styleProfiles[index] = oldProfile.copy(
                            name = updatedProfile.name,
                            description = updatedProfile.description,
                            articleCount = updatedProfile.articleCount,
                            isSample = updatedProfile.isSample,
                            color = updatedProfile.color.ifBlank { oldProfile.color },
                            createdAt = updatedProfile.createdAt.takeIf { it != 0L }
                                ?: oldProfile.createdAt,
                            mtime = updatedProfile.mtime.takeIf { it != 0L } ?: oldProfile.mtime,
                        )
                    }
                    // Returns the profile as the server sent it, not the merged cache entry.
                    NetworkResult.Success(updatedProfile)
                } catch (e: Exception) {
                    // Same recovery as on create: reload every profile, then report the conversion
                    // failure.
                    fetchStyleProfilesFromNetwork()
                    NetworkResult.ServerError(-1, "数据转换异常: ${e.message}", e)
                }
            }

            is NetworkResult.ClientError -> apiResult

            is NetworkResult.ServerError -> apiResult
        }
    }


    /**
     * Changes only the colour: it sends the hex string and updates both the cached profile and
     * ProfileColorState.
     */
    suspend fun updateStyleProfileColorToNetwork(id: String, colorHex: String): NetworkResult<Unit> {
        // A non-numeric id fails here with ClientError(-1, …) and no request is made.
        val numericId = id.toIntOrNull() ?: return NetworkResult.ClientError(-1, "无效的类别 ID")
        // The colour string goes to the server as given; parsing happens only after success.
        val result = RetrofitClient.safeApiCall { RetrofitClient.apiService.updateStyleProfileColor(numericId, StyleProfileColorRequest(colorHex)) }
        return when (result) {
            is NetworkResult.Success -> {
                // The cached copy gets the new colour only when the profile is in the list.
                _styleProfiles.indexOfFirst { it.id == id }.takeIf { it >= 0 }?.let { idx ->
                    _styleProfiles[idx] = _styleProfiles[idx].copy(color = colorHex)
                }
                // Keep the in-memory colour state in sync with the saved colour
                parseProfileColorHex(colorHex)?.let { ProfileColorState.set(id, it) }
                // Returns Unit because the caller already knows the colour it set.
                NetworkResult.Success(Unit)
            }
            is NetworkResult.ClientError -> result
            is NetworkResult.ServerError -> result
        }
    }

    /**
     * Accepts body code HttpStatusCode.Success or 0 as success, passing both checks to
     * safeApiCall.
     */
    suspend fun fetchSystemProfile(): NetworkResult<SystemProfileResponse> {
        // The custom check replaces the default success test for this one call.
        val result = RetrofitClient.safeApiCall(isSuccessCode = { code -> code == HttpStatusCode.Success || code == 0 }) {
            RetrofitClient.apiService.getSystemProfile()
        }
        return when (result) {
            is NetworkResult.Success -> {
                // A success whose data is not a SystemProfileResponse, null included, becomes
                // ServerError(-1, …).
                val data = result.data as? SystemProfileResponse
                if (data != null) NetworkResult.Success(data)
                else NetworkResult.ServerError(-1, "系统画像数据异常", null)
            }
            is NetworkResult.ClientError -> result
            is NetworkResult.ServerError -> result
        }
    }

    /**
     * Returns a new filtered list in cache order, newest additions first.
     */
    fun getSampleEssaysByProfileId(profileId: String): List<SampleEssay> = _sampleEssays.filter { it.profileId == profileId }
    /**
     * Returns the first essay with that id or null.
     */
    fun getSampleEssayById(id: String): SampleEssay? = _sampleEssays.find { it.id == id }

    /**
     * Local insert at the front with no de-duplication.
     */
    fun addSampleEssay(essay: SampleEssay) { _sampleEssays.add(0, essay) }

    /**
     * Removes every entry with that id; an unknown id changes nothing.
     */
    fun deleteSampleEssay(id: String) { _sampleEssays.removeAll { it.id == id } }

    /**
     * Merges an incoming essay into the cached one. A profileId of "0", blank strings and zero
     * values for isSave and the timestamps keep the cached value, while done always comes from the
     * incoming essay. Example: incoming title blank, done 0 → the old title is kept and done
     * becomes 0. An essay not yet cached is inserted at the front as given.
     */
    fun updateSampleEssayInCache(essay: SampleEssay) {
        val idx = _sampleEssays.indexOfFirst { it.id == essay.id }
        if (idx >= 0) {
            val existing = _sampleEssays[idx]
            _sampleEssays[idx] = existing.copy(
                profileId = essay.profileId.takeIf { it != "0" } ?: existing.profileId,
                title = essay.title.ifBlank { existing.title },
                content = essay.content.ifBlank { existing.content },
                shortContent = essay.shortContent.ifBlank { existing.shortContent },
                done = essay.done,
                isSave = essay.isSave.takeIf { it != 0 } ?: existing.isSave,
                createdAt = essay.createdAt.takeIf { it != 0L } ?: existing.createdAt,
                mtime = essay.mtime.takeIf { it != 0L } ?: existing.mtime,
            )
        } else {
            // A new essay goes to the front, like addSampleEssay.
            _sampleEssays.add(0, essay)
        }
    }


    /**
     * Refreshes one profile's essays, merging each response with the cached essay of the same id
     * so that fields the list response leaves out are kept.
     */
    suspend fun fetchSampleEssaysFromNetwork(
        profileId: Int
    ): NetworkResult<List<SampleEssay>> {
        val res = RetrofitClient.safeApiCall {
            RetrofitClient.apiService.getSampleEssaysByProfileId(profileId)
        }
        return when (res) {
            is NetworkResult.Success -> {
                val responses = res.data
                // The lookup runs before the old entries are removed below, so every response
                // still finds its previous copy.
                val merged = responses.map { response ->
                    val existing = _sampleEssays.firstOrNull { it.id == response.id?.toString() }
                    // mergeToDomain receives null when the essay was not cached.
                    response.mergeToDomain(existing)
                }
                // 合并到本地缓存：替换同 profileId 下的旧数据，保留其他 Profile 的数据
                _sampleEssays.removeAll { it.profileId == profileId.toString() }
                // Merged essays go to the front in server order; essays of other profiles stay
                // after them.
                _sampleEssays.addAll(0, merged)
                // Returns the cached essays whose profileId equals this id, read back through the
                // filter.
                NetworkResult.Success(getSampleEssaysByProfileId(profileId.toString()))
            }
            is NetworkResult.ClientError -> res
            is NetworkResult.ServerError -> res
        }
    }

    /**
     * Creates an essay on the server; on success it replaces any cached essay of the same id and
     * signals a quota change.
     */
    suspend fun createSampleEssayToNetwork(
        profileId: Int,
        title: String,
        content: String,
        isSave: Int = 1
    ): NetworkResult<SampleEssay> {
        // isSave defaults to 1 unless the caller passes another value.
        val res = RetrofitClient.safeApiCall {
            RetrofitClient.apiService.createSampleEssay(
                SampleEssayRequest(
                    profileId = profileId,
                    title = title,
                    content = content,
                    isSave = isSave,
                )
            )
        }
        return when (res) {
            is NetworkResult.Success -> {
                // The cache update and the quota signal happen only if conversion succeeds.
                try {
                    val saved = res.data.toDomain()
                    // Removing first keeps exactly one entry for the id.
                    _sampleEssays.removeAll { it.id == saved.id }
                    _sampleEssays.add(0, saved)
                    // Creating an essay counts against quota, so quota observers are told to
                    // refetch.
                    notifyQuotaChanged()
                    NetworkResult.Success(saved)
                } catch (e: Exception) {
                    // 成功但数据转换异常：重新获取一次该 Profile 的样例文章以校准本地数据
                    fetchSampleEssaysFromNetwork(profileId)
                    // Reported as a server error even though the essay was created; the refetch
                    // above has already realigned the cache.
                    NetworkResult.ServerError(-1, "数据转换异常: ${e.message}", e)
                }
            }
            is NetworkResult.ClientError -> res
            is NetworkResult.ServerError -> res
        }
    }


    /**
     * 删除范文（网络请求）
     */
    suspend fun deleteSampleEssayFromNetwork(id: Int): NetworkResult<Unit> {
        // The essay leaves the local cache only after the server confirms.
        val result = RetrofitClient.safeApiCall {
            RetrofitClient.apiService.deleteSampleEssay(id)
        }

        if (result is NetworkResult.Success) {
            // Local ids are strings, so the numeric id is converted before matching.
            _sampleEssays.removeAll { it.id == id.toString() }
        }

        // Returns the result unchanged in every case.
        return result
    }

    /**
     * 获取范文详情（网络请求）
     * 数据将被缓存
     */
    suspend fun fetchSampleEssayDetailFromNetwork(id: Int): NetworkResult<SampleEssay> {
        // Fetches one essay and merges it with the cached copy, so fields missing from the detail
        // response keep their cached values.
        return when (val result = RetrofitClient.safeApiCall { RetrofitClient.apiService.getSampleEssayById(id) }) {
            is NetworkResult.Success -> {
                val essayResponse = result.data
                // The cached copy is found by the string form of the id; null means none is
                // cached.
                val updatedEssay = essayResponse.mergeToDomain(_sampleEssays.find { it.id == id.toString() })
                // Merges again through updateSampleEssayInCache, so blank fields of the merged
                // essay still keep their cached values.
                updateSampleEssayInCache(updatedEssay)
                // Returns the essay as merged, before the second merge inside the cache update.
                NetworkResult.Success(updatedEssay)
            }

            is NetworkResult.ClientError -> result
            is NetworkResult.ServerError -> result
        }
    }

    /**
     * 获取文章样式配置
     */
    suspend fun fetchArticleStyle(articleId: Int): NetworkResult<ArticleStyleResponse> {
        // Thin pass-through with no caching.
        return RetrofitClient.safeApiCall {
            RetrofitClient.apiService.getArticleStyle(articleId)
        }
    }


    /**
     * Fetches the title and, when it is not blank and the essay is cached, writes it into the
     * cached essay.
     */
    suspend fun fetchArticleTitleFromNetwork(articleId: Int): NetworkResult<ArticleTitleResponse> {
        val result = RetrofitClient.safeApiCall { RetrofitClient.apiService.getArticleTitle(articleId) }
        if (result is NetworkResult.Success) {
            val title = result.data.title
            //  更新原文标题
            val essay = _sampleEssays.find { it.id == articleId.toString() }
            // A blank or null title or an uncached essay leaves the cache unchanged; the result is
            // returned either way.
            if (essay != null && !title.isNullOrBlank()) {
                val newEssay = essay.copy(title = title)
                // Goes through the merge helper, which here changes only the title.
                updateSampleEssayInCache(newEssay)
            }
        }
        return result
    }

    /**
     * 重新抽取原文内容，成功后更新缓存中的原文。
     * 缓存中没有该原文时使用接口返回的内容。
     */
    suspend fun reExtractSampleEssay(articleId: Int): NetworkResult<SampleEssay> {
        // Asks the server to extract the article again and marks the essay as not done, so the
        // screen can show it in progress.
        val result = RetrofitClient.safeApiCall { RetrofitClient.apiService.reExtractArticle(articleId) }
        return when (result) {
            is NetworkResult.Success -> {
                // When the essay is already cached, the cached copy is kept and only its done is
                // reset to 0. The response body is used only when the cache has no entry for this
                // id.
                val essay = (_sampleEssays.find { it.id == articleId.toString() }
                    ?: result.data.toDomain()).copy(done = 0)
                // 更新列表中的原文内容
                updateSampleEssayInCache(essay)
                // Returns the essay with done = 0.
                NetworkResult.Success(essay)
            }
            is NetworkResult.ClientError -> result
            is NetworkResult.ServerError -> result
        }
    }

    /**
     * 根据配置文件(profiles) ID获取仿写配置(generatedArticles)列表。
     * 从本地缓存的 Map 读取，无数据时返回空列表。
     *
     * @param profileId cfg_profiles ID，即 generate_article_style_id
     * @return 该 profileId 关联的仿写配置列表
     */
    fun getGeneratedArticlesByProfileId(profileId: String): List<GeneratedArticle> {
        // Returns a copy, or empty when the profile has no list or it was evicted. The get counts
        // as an access and moves the key to the end of the LRU order.
        return _generatedArticlesByPIdMap[profileId]?.toList() ?: emptyList()
    }

    /**
     * 根据文章(articles) ID获取仿写配置(generatedArticles)列表。
     * 从本地缓存的 Map 读取，无数据时返回空列表。
     *
     * @param articleId 文章 ID
     * @return 该 articleId 关联的仿写配置列表
     */
    fun getGeneratedArticlesByArticleId(articleId: String): List<GeneratedArticle> {
        // Same as the profile lookup but keyed by essay id; the read also refreshes this key's LRU
        // position.
        return _generatedArticlesByAIdMap[articleId]?.toList() ?: emptyList()
    }

    /**
     * 根据生成版本ID获取文章。
     * 先查详情缓存，未命中时依次在最近文章、各映射表和版本缓存中查找。
     */
    fun getGeneratedArticleById(id: String): GeneratedArticle? {
        // Checks the caches in a fixed order and returns the first hit: detail cache, recent list,
        // per-essay lists, per-profile lists, then finished versions. The flatten calls build a
        // temporary list of every cached item on each miss.
        return _generatedArticleDetailCache[id]
            ?: _recentArticles.find { it.id == id }
            ?: _generatedArticlesByAIdMap.values.flatten().find { it.id == id }
            ?: _generatedArticlesByPIdMap.values.flatten().find { it.id == id }
            ?: _articleDetailVersionCache.values.flatten().find { it.id == id }
    }

    /**
     * 根据版本/文章 ID 纯本地查找其所属的当前版本 ID。
     * 依据 generateArticleStyleId 字段（匹配 generate_article_style_id），
     * 从 recentArticles 或 _articleVersionsCache 中取 versionList[0]。未命中返回参数值本身。
     */
    fun getCurrentVersionIdOf(articleId: String): String {
        // Example: article id 42 with style 7. If the recent list holds an item of style 7 with id
        // 45, the result is "45". If not, and _articleVersionsCache[7] starts with version 44, the
        // result is "44". With no article or no positive style id the input is returned.
        val article = getGeneratedArticleById(articleId)
        if (article != null) {
            val aId = article.generateArticleStyleId
            if (aId > 0) {
                val versions =
                    _recentArticles.find { it.generateArticleStyleId == aId }
                // The recent list holds at most one entry per style as kept by the flows here, so
                // its entry counts as the current version.
                if (versions != null) {
                    return versions.id
                } else {
                    // Falls back to the first cached finished version when the style has no recent
                    // entry.
                    val cached = _articleVersionsCache[aId]
                    if (!cached.isNullOrEmpty()) {
                        return cached[0].id.toString()
                    }
                }
            }
        }
        // Unknown ids map to themselves, so callers can use the result without a null check.
        return articleId
    }

    /**
     * Looks only at the detail cache, not the other caches.
     */
    fun isArticleDetailCached(id: String): Boolean = _generatedArticleDetailCache.containsKey(id)

    /**
     * 按生成文章 ID 从详情缓存中获取生成文章详情，essayId 不参与查找。
     */
    fun getArticleDetailById(essayId: String, generatedArticleId: String): GeneratedArticle? {
        // essayId is not used in the lookup.
        return _generatedArticleDetailCache[generatedArticleId]
    }


    /**
     * Applies one transform to every copy of an article held in the recent list, the detail cache
     * and both maps. Each copy is transformed separately, so the transform must depend only on its
     * input. _articleDetailVersionCache is not part of this walk.
     */
    private fun updateArticleStateInAllCaches(
        generatedArticleId: String,
        transform: (GeneratedArticle) -> GeneratedArticle
    ) {
        // Only the first recent match is transformed.
        val recentIdx = _recentArticles.indexOfFirst { it.id == generatedArticleId }
        if (recentIdx >= 0) {
            _recentArticles[recentIdx] = transform(_recentArticles[recentIdx])
        }
        // Replaced only when present, so this never creates a detail entry.
        _generatedArticleDetailCache[generatedArticleId]?.let {
            _generatedArticleDetailCache[generatedArticleId] = transform(it)
        }
        // Iterating the access-order maps does not reorder them; only get and put do. Items are
        // replaced in place in the mutable lists.
        for ((_, items) in _generatedArticlesByAIdMap) {
            val idx = items.indexOfFirst { it.id == generatedArticleId }
            if (idx >= 0) items[idx] = transform(items[idx])
        }
        for ((_, items) in _generatedArticlesByPIdMap) {
            val idx = items.indexOfFirst { it.id == generatedArticleId }
            if (idx >= 0) items[idx] = transform(items[idx])
        }
    }

    /**
     * Removes every copy of one id from the recent list, the detail cache, the finished-version
     * groups and both maps. _articleVersionsCache is left for the callers, which rebuild or remove
     * it themselves.
     */
    private fun deleteArticleFromAllCaches(generatedArticleId: String) {
        _recentArticles.removeAll { it.id == generatedArticleId }
        _generatedArticleDetailCache.remove(generatedArticleId)
        // Groups left empty stay in the map as empty lists.
        _articleDetailVersionCache.values.forEach { list ->
            list.removeAll { it.id == generatedArticleId }
        }
        for ((_, items) in _generatedArticlesByAIdMap) {
            items.removeAll { it.id == generatedArticleId }
        }
        for ((_, items) in _generatedArticlesByPIdMap) {
            items.removeAll { it.id == generatedArticleId }
        }
    }

    /**
     * Blank titles are skipped so the browsing history never loses its existing title.
     */
    private fun syncRecentlyBrowsedTitle(
        articleId: String,
        styleId: Int,
        title: String
    ) {
        if (title.isBlank()) return
        // Forwards the title to RecentlyBrowsedRepository with the given style id.
        RecentlyBrowsedRepository.onTitleChanged(
            articleId = articleId,
            styleId = styleId,
            newTitle = title
        )
    }

    /**
     * Same as the method above, but the style id comes from whichever cache holds the article, or
     * 0 when none does.
     */
    private fun syncRecentlyBrowsedTitleForArticleGroup(articleId: String, title: String) {
        if (title.isBlank()) return
        val styleId = getGeneratedArticleById(articleId)?.generateArticleStyleId ?: 0
        RecentlyBrowsedRepository.onTitleChanged(articleId, styleId, title)
    }

    /**
     * Puts a newly submitted article into every cache. It fills a blank profile name from the
     * profile list or the cached articles, and empty reference titles from the cached essays.
     */
    private fun insertPlaceholderToAllCaches(placeholder: GeneratedArticle, essayIds: List<String>) {
        // Example: blank name with profile "3" not in the profile list → the name of a cached
        // article of profile 3, or "" when none is found.
        val profileName = placeholder.profileName
            .ifBlank { getStyleProfileById(placeholder.profileId)?.name ?: findCachedArticleProfileName(placeholder.profileId).orEmpty() }
        // Essay ids without a cached essay are skipped by mapNotNull.
        val refTitles = placeholder.referenceTitles.ifEmpty {
            essayIds.mapNotNull { getSampleEssayById(it)?.title }
        }
        val finalPlaceholder = placeholder.copy(
            profileName = profileName,
            referenceTitles = refTitles
        )
        val articleId = finalPlaceholder.id

        // The recent list mirrors the screen's filter, so an article outside the current filter is
        // kept out of it.
        val matchesFreeFilter = when (currentRecentFreeFilter) {
            "0" -> finalPlaceholder.isFree == 0
            "1" -> finalPlaceholder.isFree == 1
            else -> true
        }
        // currentRecentProfileFilter.toString() is compared only when the filter is not null,
        // because of the short-circuit.
        val matchesProfileFilter = currentRecentProfileFilter == null ||
            finalPlaceholder.profileId == currentRecentProfileFilter.toString()

        // When either filter fails, the article still enters the detail cache and both maps below.
        if (matchesFreeFilter && matchesProfileFilter) {
            _recentArticles.removeAll { it.id == articleId }
            // List copies drop content, while the detail cache below keeps the full placeholder.
            _recentArticles.add(0, finalPlaceholder.copy(content = ""))
        }

        // The detail entry is replaced outright; the merge rules of upsertArticleToDetailCache are
        // not used here.
        _generatedArticleDetailCache.remove(articleId)
        _generatedArticleDetailCache[articleId] = finalPlaceholder

        // The placeholder heads the list of each referenced essay, replacing any older copy of the
        // same id.
        for (eid in essayIds) {
            // getOrPut may create a new key and so evict the least recently used essay list.
            val list = _generatedArticlesByAIdMap.getOrPut(eid) { mutableListOf() }
            list.removeAll { it.id == articleId }
            list.add(0, finalPlaceholder.copy(content = ""))
        }

        // A blank profile id has no per-profile list to join.
        val pid = finalPlaceholder.profileId
        if (pid.isNotBlank()) {
            // As with the essay map, creating a key here may evict the oldest profile list.
            val list = _generatedArticlesByPIdMap.getOrPut(pid) { mutableListOf() }
            list.removeAll { it.id == articleId }
            list.add(0, finalPlaceholder.copy(content = ""))
        }
    }

    /**
     * Returns the first non-blank name in the recent list for this profile, or else the name from
     * the newest detail cache entry by createdAt. Blank ids and no match give null.
     */
    private fun findCachedArticleProfileName(profileId: String): String? {
        if (profileId.isBlank()) return null
        val recentName = _recentArticles
            .firstOrNull { it.profileId == profileId && it.profileName.isNotBlank() }
            ?.profileName
        if (recentName != null) return recentName

        return _generatedArticleDetailCache.values
            .filter { it.profileId == profileId && it.profileName.isNotBlank() }
            .maxByOrNull { it.createdAt }
            ?.profileName
    }

    /**
     * Prefers the previous article's own name. Otherwise it looks up a name by the previous
     * profile id, unless that id is blank or "0", in which case fallbackProfileId is used.
     */
    private fun resolveInheritedProfileName(previous: GeneratedArticle?, fallbackProfileId: String): String {
        val previousName = previous?.profileName.orEmpty()
        if (previousName.isNotBlank()) return previousName
        // Example: previous has a blank name and profileId "0", fallback "5" → the name is looked
        // up for profile 5.
        val targetProfileId = previous?.profileId
            ?.takeIf { it.isNotBlank() && it != "0" }
            ?: fallbackProfileId
        return findCachedArticleProfileName(targetProfileId).orEmpty()
    }

    /**
     * Each flag is 1 if either copy has it set to 1, and 0 otherwise, nulls included. Example:
     * previous isFree 0, recent isFree 1 → isFree 1.
     */
    private fun resolveInheritedFreeAndImported(
        previous: GeneratedArticle?,
        recent: GeneratedArticle?
    ): Pair<Int, Int> {
        val isFree = if ((previous?.isFree == 1) || (recent?.isFree == 1)) 1 else 0
        val isImported = if ((previous?.isImported == 1) || (recent?.isImported == 1)) 1 else 0
        return isFree to isImported
    }

    /**
     * Merges a fetched article into the detail cache and returns the merged entry. It also records
     * finished versions of the style in _articleDetailVersionCache, adding or replacing by id.
     */
    private fun upsertArticleToDetailCache(article: GeneratedArticle): GeneratedArticle {
        // null means this is the first detail entry for the id.
        val previous = _generatedArticleDetailCache[article.id]
        // Name order: the incoming name, then the previous detail entry's name, then the recent
        // entry's name; all blank gives "".
        val mergedProfileName = article.profileName.ifBlank {
            previous?.profileName
                .orEmpty()
                .ifBlank {
                    _recentArticles.firstOrNull { it.id == article.id }?.profileName.orEmpty()
                }
        }
        // Falls back through the detail cache, the recent list and saved settings; -1 when none is known.
        val effectiveKeepVersion = article.lastKeepVersion?.takeIf { it >= 0 }
            ?: previous?.lastKeepVersion?.takeIf { it >= 0 }
            ?: _recentArticles.firstOrNull { it.id == article.id }?.lastKeepVersion?.takeIf { it >= 0 }
            ?: SettingsManager.getArticleKeepVersion(article.id)
            ?: -1
        // Merge rule: blank strings, empty lists, zero ids and timestamps, a zero versionCount, a
        // versionNo ≤ 0, a styleTendency of 1 and a null paragraphDone keep the previous value.
        // done, draftContent, generateContentScope, isFree and isImported always come from the
        // incoming article.
        val merged = if (previous != null) {
            previous.copy(
                profileId = article.profileId.ifBlank { previous.profileId },
                generateArticleStyleId = article.generateArticleStyleId.takeIf { it != 0 } ?: previous.generateArticleStyleId,
                done = article.done,
                draftTitle = article.draftTitle.ifBlank { previous.draftTitle },
                title = article.title.ifBlank { previous.title },
                draftContent = article.draftContent,
                content = article.content.ifBlank { previous.content },
                referenceTitles = article.referenceTitles.ifEmpty { previous.referenceTitles },
                referenceArticleIds = article.referenceArticleIds.ifEmpty { previous.referenceArticleIds },
                extraRule = article.extraRule.ifBlank { previous.extraRule },
                styleTendency = article.styleTendency.takeIf { it != 1 } ?: previous.styleTendency,
                generateContentScope = article.generateContentScope,
                profileName = mergedProfileName,
                createdAt = article.createdAt.takeIf { it != 0L } ?: previous.createdAt,
                mtime = article.mtime.takeIf { it != 0L } ?: previous.mtime,
                versionCount = article.versionCount.takeIf { it != 0 } ?: previous.versionCount,
                versionNo = article.versionNo?.takeIf { it > 0 } ?: previous.versionNo,
                lastKeepVersion = effectiveKeepVersion,
                paragraphDone = article.paragraphDone ?: previous.paragraphDone,
                isFree = article.isFree,
                isImported = article.isImported
            )
        } else {
            // A first entry takes the incoming article with only the name and keep-version filled
            // in.
            article.copy(profileName = mergedProfileName, lastKeepVersion = effectiveKeepVersion)
        }

        // The merged entry replaces the cache entry even when nothing changed.
        _generatedArticleDetailCache[article.id] = merged
        // Only finished articles with a positive style id join the version group; a version still
        // generating is not cached there.
        if (article.generateArticleStyleId > 0 && article.done == 1) {
            // The group is created on first use and keeps versions in the order they were first
            // added.
            val group = _articleDetailVersionCache.getOrPut(article.generateArticleStyleId) { mutableListOf() }
            val index = group.indexOfFirst { it.id == article.id }
            if (index >= 0) {
                group[index] = merged
            } else {
                group.add(merged)
            }
        }
        // Callers use this merged copy to patch fields the raw response left empty.
        return merged
    }


    // ====================================================
    // 生成文章详情获取
    // ====================================================

    /** 调用生成文章详情接口 */
    suspend fun fetchGeneratedArticleDetail(id: String): NetworkResult<GeneratedArticle> {
        // Returns the server article, not the merged one, with only versionNo and lastKeepVersion
        // taken from the merge. Example: response versionNo 0 and cached versionNo 3 → 3.
        return when (val result = RetrofitClient.safeApiCall { RetrofitClient.apiService.getGeneratedArticleDetailById(id) }) {
            is NetworkResult.Success -> {
                val article = result.data.toDomain()
                val upsertedArticle = upsertArticleToDetailCache(article)
                NetworkResult.Success(
                    article.copy(
                        versionNo = if (article.versionNo > 0) article.versionNo else upsertedArticle.versionNo,
                        lastKeepVersion = upsertedArticle.lastKeepVersion
                    )
                )
            }
            is NetworkResult.ClientError, is NetworkResult.ServerError -> result
        }
    }

    /** 统一文章详情接口：一次请求获取文章 + 参考素材 + 版本列表 + 段落 */
    suspend fun fetchArticleDetailUnified(id: String): NetworkResult<ArticleDetailResult> {
        // One request returns the article, its versions, its paragraph data and its materials. The
        // article is merged into the detail cache, the finished versions replace
        // _articleVersionsCache for the style, and the materials replace MaterialRepository's
        // entry.
        return when (val result = RetrofitClient.safeApiCall { RetrofitClient.apiService.getArticleDetail(id) }) {
            is NetworkResult.Success -> {
                // A success carrying no body is turned into ServerError(-1, …) before any cache
                // changes.
                val dto = result.data ?: return NetworkResult.ServerError(-1, "数据为空")
                val article = dto.toArticleDomain()
                // Merges first so the returned article can take versionCount, versionNo and
                // lastKeepVersion from the merged entry.
                val upsertedArticle = upsertArticleToDetailCache(article)
                // Here versionCount always comes from the merge, unlike
                // fetchGeneratedArticleDetail.
                val mergedArticle = article.copy(
                    versionCount = upsertedArticle.versionCount,
                    versionNo = if (article.versionNo > 0) article.versionNo else upsertedArticle.versionNo,
                    lastKeepVersion = upsertedArticle.lastKeepVersion
                )
                // 更新版本缓存
                dto.versions?.let { versions ->
                    val doneVersions = versions.filter { it.done == 1 }
                    // The version cache is left alone when the style id is not positive or no
                    // version is finished, so an older list survives.
                    if (dto.generateArticleStyleId > 0 && doneVersions.isNotEmpty()) {
                        // The cached list holds only finished versions, while the result returns
                        // every version.
                        _articleVersionsCache[dto.generateArticleStyleId] = doneVersions
                    }
                }
                // 更新素材缓存
                val materials = dto.materials?.map { it.toDomain() }
                // Stored under dto.id, with an empty list when materials are null.
                MaterialRepository.cachedArticleMaterials[dto.id] = materials ?: emptyList()
                // The result carries the versions and paragraph data as received, plus the
                // converted materials.
                NetworkResult.Success(
                    ArticleDetailResult(
                        article = mergedArticle,
                        versions = dto.versions,
                        paragraph = dto.paragraph,
                        materials = materials
                    )
                )
            }
            is NetworkResult.ClientError, is NetworkResult.ServerError -> result
        }
    }

    /**
     * Adds to the recent list only, at the front, without de-duplication.
     */
    fun addGeneratedArticle(article: GeneratedArticle) {
        // Unlike insertPlaceholderToAllCaches, this ignores the recent filters.
        _recentArticles.add(0, article)
    }

    /**
     * Local delete from every cache and from the browsing history, with no network call.
     */
    fun deleteGeneratedArticle(id: String) {
        // _articleVersionsCache is not touched here.
        deleteArticleFromAllCaches(id)
        RecentlyBrowsedRepository.removeArticle(id)
    }

    /**
     * Applies a partial update to every cached copy of the article and passes the title on to the
     * browsing history. The merge keeps existing values for blank or zero fields, in the same way
     * as upsertArticleToDetailCache, but leaves referenceArticleIds and the paragraph and title
     * task fields unchanged.
     */
    fun updateGeneratedArticleInCache(article: GeneratedArticle) {
        // A blank title is skipped inside syncRecentlyBrowsedTitle.
        syncRecentlyBrowsedTitle(article.id, article.generateArticleStyleId, article.title)
        // done, draftContent and generateContentScope always take the incoming values.
        updateArticleStateInAllCaches(article.id) { existing ->
            existing.copy(
                profileId = article.profileId.ifBlank { existing.profileId },
                generateArticleStyleId = article.generateArticleStyleId.takeIf { it != 0 } ?: existing.generateArticleStyleId,
                done = article.done,
                draftTitle = article.draftTitle.ifBlank { existing.draftTitle },
                title = article.title.ifBlank { existing.title },
                draftContent = article.draftContent,
                content = article.content.ifBlank { existing.content },
                referenceTitles = article.referenceTitles.ifEmpty { existing.referenceTitles },
                extraRule = article.extraRule.ifBlank { existing.extraRule },
                styleTendency = article.styleTendency.takeIf { it != 1 } ?: existing.styleTendency,
                generateContentScope = article.generateContentScope,
                profileName = article.profileName.ifBlank { existing.profileName },
                createdAt = article.createdAt.takeIf { it != 0L } ?: existing.createdAt,
                mtime = article.mtime.takeIf { it != 0L } ?: existing.mtime,
                versionCount = article.versionCount.takeIf { it != 0 } ?: existing.versionCount,
                versionNo = if (article.versionNo > 0) article.versionNo else existing.versionNo,
                model = article.model.ifBlank { existing.model }
            )
        }
    }

    /**
     * paragraphDone is set to exactly the given value, null included; the task flows use 0 while a
     * paragraph task runs and null once it is resolved.
     */
    fun updateGeneratedArticleParagraphInCache(articleId: String, paragraphDone: Int?) {
        updateArticleStateInAllCaches(articleId) { it.copy(paragraphDone = paragraphDone) }
        // Logs only and does not change any counter.
        android.util.Log.d("AppRepo", "updateGeneratedArticleParagraphInCache: id=$articleId, paragraphDone=$paragraphDone")
    }


    /**
     * 将指定文章的 paragraph_op 更新到所有内存缓存。
     */
    fun updateGeneratedArticleParagraphOpInCache(articleId: String, paragraphOp: Int?) {
        // The op code is written as given; the paragraph submit flows write 1 to 4, and done and
        // discard clear it with null.
        updateArticleStateInAllCaches(articleId) { it.copy(paragraphOp = paragraphOp) }
        // Logs only.
        Log.d("AppRepo", "updateGeneratedArticleParagraphOpInCache: id=$articleId, paragraphOp=$paragraphOp")
    }

    /**
     * 将指定文章的 title_done 更新到所有内存缓存。
     */
    fun updateGeneratedArticleTitleDoneInCache(articleId: String, titleDone: Int?) {
        // Title task flows set 0 while a title task runs, and null after the title is adopted or
        // discarded.
        updateArticleStateInAllCaches(articleId) { it.copy(titleDone = titleDone) }
        // Logs only.
        Log.d("AppRepo", "updateGeneratedArticleTitleDoneInCache: id=$articleId, titleDone=$titleDone")
    }

    /**
     * 获取缓存中的最近生成文章列表
     */
    fun getRecentGeneratedArticles(): List<GeneratedArticle> = _recentArticles.toList()

    /** 清空最近文章内存缓存 */
    fun clearRecentCache() { _recentArticles.clear() }

    /**
     * 拉取最近文章列表：分页
     * @param profileId 配置 id，可为空
     */
    suspend fun fetchRecentArticles(
        limit: Int = 20,
        offset: Int = 0,
        free: String? = "all",
        search: String? = null,
        profileId: Int? = null
    ): NetworkResult<RecentPage> {
        // Loads one page and merges each item with the cached item of the same id. Page one
        // replaces the recent list, while later pages replace matching ids and append the rest.
        // The result is the whole cached list plus has_more, not just this page.
        return when (val resp = RetrofitClient.safeApiCall {
            RetrofitClient.apiService.getRecentArticles(limit, offset, free ?: "all", search, profileId)
        }) {
            is NetworkResult.Success -> {
                val data = resp.data
                // The merge keeps locally known fields, such as those set by the task flows, that
                // the list response leaves out.
                val mapped = data.items.map { dto ->
                    // 合并缓存中相同 id 的旧记录
                    val old = _recentArticles.find { it.id == dto.id.toString() }
                    // mergeToDomain receives null for ids not yet cached.
                    dto.mergeToDomain(old)
                }
                if (mapped.isNotEmpty()) {
                    // 去重：相同 id 只保留第一条
                    val dedupedMapped = mapped.distinctBy { it.id }
                    // The first page discards everything cached, placeholders included, and takes
                    // the server order.
                    if (offset == 0) {
                        // Cleared right before refilling so no stale entries remain.
                        _recentArticles.clear()
                        _recentArticles.addAll(dedupedMapped)
                    } else {
                        // 追加前先移除缓存中已有相同 id 的条目
                        val batchIds = dedupedMapped.map { it.id }.toSet()
                        // Example: cache [1, 2, 3] and page [3, 4] → [1, 2] then [1, 2, 3, 4], so
                        // id 3 moves to the page's place at the end.
                        _recentArticles.removeAll { it.id in batchIds }
                        // Appended after the removal, so ids already cached move to the end.
                        _recentArticles.addAll(dedupedMapped)
                    }
                } else if (offset == 0) {
                    // 首页返回空列表时清空缓存
                    _recentArticles.clear()
                }
                // mapped 为空且 offset > 0 时缓存不变
                NetworkResult.Success(RecentPage(getRecentGeneratedArticles(), data.has_more))
            }
            is NetworkResult.ClientError -> resp
            is NetworkResult.ServerError -> resp
        }
    }


    // ═══════════════════════════════════════════════════════════════
    //  同步变更 & 懒加载触发器
    // ═══════════════════════════════════════════════════════════════

    /**
     * 同步点A：删除已生成文章
     */
    suspend fun deleteGeneratedArticleFromNetwork(id: String): NetworkResult<Unit> {
        // The style id, list index and entry are read before the network call, because
        // deleteArticleFromAllCaches will have removed them by the time they are needed.
        val generatedArticle = getGeneratedArticleById(id)
        val styleId = generatedArticle?.generateArticleStyleId ?: 0
        // -1 when the article is not in the recent list; getOrNull then gives null and no
        // replacement is inserted.
        val deletedIndex = _recentArticles.indexOfFirst { it.id == id }
        val deletedArticle = _recentArticles.getOrNull(deletedIndex)

        // Nothing local changes until the server confirms the delete.
        val result = RetrofitClient.safeApiCall { RetrofitClient.apiService.deleteGeneratedArticle(id) }

        // On success this removes the article from every cache, settings and related repository;
        // on failure the result is returned with the caches unchanged.
        if (result is NetworkResult.Success) {
            deleteArticleFromAllCaches(id)
            // The keep-version and paragraph-advice hash are stored per article id, so both are
            // cleared.
            SettingsManager.clearArticleKeepVersion(id)
            // 清除段落建议 diff hash
            SettingsManager.setParagraphAdviceDiffHash(id, null)
            // Articles with a style id may have sibling versions that take their place.
            if (styleId > 0) {
                val versions = _articleVersionsCache[styleId]
                // Example: versions [9, 8, 7] after deleting id 8 → [9, 7]; if the style had no
                // cached list, the result is empty.
                val updatedVersions = versions?.filter { it.id.toString() != id } ?: emptyList()
                if (versions != null) {
                    // When no version remains the style entry is removed instead of kept as an
                    // empty list.
                    if (updatedVersions.isEmpty()) {
                        _articleVersionsCache.remove(styleId)
                    } else {
                        _articleVersionsCache[styleId] = updatedVersions
                    }
                }
                // The first remaining version, the newest in server order, stands in for the
                // deleted one.
                if (updatedVersions.isNotEmpty()) {
                    // 用剩余的最新版本替换被删除的文章
                    val replacement = updatedVersions.first()
                    // Re-inserted at the deleted index so the list keeps its order. Example: [A,
                    // B, C] deleting B with remaining [B2] gives [A, B2, C].
                    deletedArticle?.let { article ->
                        val parsedCtime = parseIsoTimeToMillis(replacement.ctime)
                        // Times that fail to parse give 0, and then the deleted entry's own times
                        // are kept.
                        val parsedMtime = parseIsoTimeToMillis(replacement.mtime)
                        // The entry keeps the deleted article's other fields, such as the profile,
                        // but takes the replacement's id, title, version data and stored
                        // keep-version (-1 when none is stored).
                        _recentArticles.add(
                            deletedIndex,
                            article.copy(
                                id = replacement.id.toString(),
                                title = if (replacement.title.isBlank()) article.title else replacement.title,
                                content = "",
                                createdAt = if (parsedCtime != 0L) parsedCtime else article.createdAt,
                                mtime = if (parsedMtime != 0L) parsedMtime else article.mtime,
                                versionCount = updatedVersions.size,
                                versionNo = replacement.versionNo,
                                lastKeepVersion = SettingsManager.getArticleKeepVersion(
                                    replacement.id.toString()
                                ) ?: -1
                            )
                        )
                    }
                    // The browsing history follows the article to the replacement id.
                    RecentlyBrowsedRepository.migrateArticle(
                        oldArticleId = id,
                        newArticleId = replacement.id.toString(),
                        newTitle = replacement.title,
                        newStyleId = styleId
                    )
                } else {
                    // No version is left, so the style's history entry goes.
                    RecentlyBrowsedRepository.removeArticle(id)
                }
                // Re-reads the count from the server and writes it into every cached article of
                // the style.
                fetchVersionCountForStyle(styleId)
            } else {
                // Without a style id there is no sibling to move to.
                RecentlyBrowsedRepository.removeArticle(id)
            }
            // Raised after the caches are consistent, so observers read the final state.
            notifyGenerationDeleted()
            // Failures of the pending-task cleanup are ignored; the delete still counts as done.
            try {
                // Pending tasks of type 1 carry the generated article id as their target.
                PendingTaskRepository.deleteByTaskTypeAndTargetId(1, id)
            } catch (_: Exception) {}
            // 清理段落历史记录
            ParagraphHistoryRepository.deleteByArticle(id)
            // 清理关键点提取记录
            ExtractPointsRepository.deleteByArticle(id)
            // 清理文章诊断报告
            DiagnoseReportRepository.deleteByArticle(id)
            // 清除对应的生成完成通知
            try {
                // Each notification cancel sits in its own try, so one failing does not stop the
                // next.
                com.ralrazo.aiwriter.util.NotificationHelper.cancelArticleReadyNotification(id)
            } catch (_: Exception) {}
            // 文章删除后也清除标题通知
            try {
                com.ralrazo.aiwriter.util.NotificationHelper.cancelTitleReadyNotification(id)
            } catch (_: Exception) {}
            // 删除文章后刷新红点
            try {
                // Refreshes the badge state after the pending task is gone.
                TaskPollingManager.refreshRedDotState()
            } catch (_: Exception) {}
        }
        // The network result is returned unchanged.
        return result
    }


    /**
     * 级联删除文章（含所有版本）并同步更新本地缓存和设置项
     */
    suspend fun deleteGeneratedArticleWithCascadeFromNetwork(id: String): NetworkResult<Unit> {
        // The style id is taken before the delete so the whole version group can be found
        // afterwards.
        val article = getGeneratedArticleById(id)
        val styleId = article?.generateArticleStyleId ?: 0

        // The server removes every version of the article.
        val result = RetrofitClient.safeApiCall {
            RetrofitClient.apiService.deleteGeneratedArticleWithCascade(id)
        }

        // Only success touches local state; errors are returned as they are.
        when (result) {
            is NetworkResult.Success -> {
                // 收集所有需要清理的文章ID
                val allIds = mutableSetOf<String>(id)
                // Collects every id of the style from all four caches, because versions may be
                // cached under different ids.
                if (styleId > 0) {
                    // Recent entries of the same style.
                    _recentArticles.filter { it.generateArticleStyleId == styleId }.forEach { allIds.add(it.id) }
                    // Detail entries of the same style.
                    _generatedArticleDetailCache.values.filter { it.generateArticleStyleId == styleId }.forEach { allIds.add(it.id) }
                    // Version ids are numbers and are converted to strings here.
                    _articleVersionsCache[styleId]?.forEach { allIds.add(it.id.toString()) }
                    // Finished versions cached from detail fetches.
                    _articleDetailVersionCache[styleId]?.forEach { allIds.add(it.id) }
                }
                // 清除所有相关设置项
                allIds.forEach { aid ->
                    SettingsManager.clearArticleKeepVersion(aid)
                    // Per-id settings are cleared for every collected id, not just the one
                    // deleted.
                    SettingsManager.setParagraphAdviceDiffHash(aid, null)
                }
                // RecentlyBrowsedRepository 清理
                RecentlyBrowsedRepository.removeByStyleId(styleId)
                // Removes the history by style first and then by each id, so entries without a
                // style id are also covered.
                RecentlyBrowsedRepository.removeArticles(allIds)
                // 从缓存中移除
                allIds.forEach { deleteArticleFromAllCaches(it) }
                // The style's version list would be stale now, so it is removed as a whole.
                if (styleId > 0) {
                    _articleVersionsCache.remove(styleId)
                }
                // Observers hear of the deletion once for the whole group.
                notifyGenerationDeleted()
                // 清理关联的 PendingTask 记录（任务类型 1）
                try {
                    // Only the pending task of the deleted id is removed, not those of other
                    // versions.
                    PendingTaskRepository.deleteByTaskTypeAndTargetId(1, id)
                } catch (_: Exception) { }
                // 清理关联历史记录（诊断/段落建议/提炼透视）
                allIds.forEach { ParagraphHistoryRepository.deleteByArticle(it) }
                allIds.forEach { ExtractPointsRepository.deleteByArticle(it) }
                allIds.forEach { DiagnoseReportRepository.deleteByArticle(it) }
                // 取消该文章的文章就绪通知
                try { NotificationHelper.cancelArticleReadyNotification(id) } catch (_: Exception) { }
                // 取消标题就绪通知
                try { NotificationHelper.cancelTitleReadyNotification(id) } catch (_: Exception) { }
                // 刷新红点状态
                try { TaskPollingManager.refreshRedDotState() } catch (_: Exception) { }
            }
            is NetworkResult.ClientError, is NetworkResult.ServerError -> {}
        }
        // Returns the server result unchanged.
        return result
    }


    /** 由网络层拉取指定 profile 的生成内容列表并更新本地缓存 */
    suspend fun fetchGeneratedArticlesFromNetwork(profileId: Int? = null): NetworkResult<List<GeneratedArticle>> {
        // A null profileId asks the server for all profiles, and the cache key becomes "".
        val networkResult = RetrofitClient.safeApiCall {
            RetrofitClient.apiService.getGeneratedArticlesByProfileId(profileId)
        }
        return when (networkResult) {
            is NetworkResult.Success -> {
                // Merges each item with the copy already in that profile's list to keep local
                // fields.
                val remote = networkResult.data.map { generatedArticleResponse ->
                    val local = _generatedArticlesByPIdMap[profileId?.toString() ?: ""]
                        ?.firstOrNull { it.id == generatedArticleResponse.id.toString() }
                    generatedArticleResponse.mergeToDomain(local)
                }
                val key = profileId?.toString() ?: ""
                // An empty response removes the key instead of storing an empty list.
                if (remote.isEmpty()) {
                    _generatedArticlesByPIdMap.remove(key)
                } else {
                    // 按 id 去重后写入缓存
                    _generatedArticlesByPIdMap[key] = remote.distinctBy { it.id }.toMutableList()
                }
                // Reads back through the getter, so the result is a copy of the stored list.
                NetworkResult.Success(getGeneratedArticlesByProfileId(key))
            }
            is NetworkResult.ClientError -> networkResult
            is NetworkResult.ServerError -> networkResult
        }
    }

    /** 由网络层按 articleId 拉取生成内容列表并更新本地缓存 */
    suspend fun fetchGeneratedArticlesByArticleIdFromNetwork(articleId: Int): NetworkResult<List<GeneratedArticle>> {
        // Same pattern as the per-profile fetch, keyed by the essay id.
        val networkResult = RetrofitClient.safeApiCall {
            RetrofitClient.apiService.getGeneratedArticlesByArticleId(articleId)
        }
        return when (networkResult) {
            is NetworkResult.Success -> {
                // Merges with the cached copy of the same id in this essay's list.
                val remote = networkResult.data.map { generatedArticleResponse ->
                    val local = _generatedArticlesByAIdMap[articleId.toString()]
                        ?.firstOrNull { it.id == generatedArticleResponse.id.toString() }
                    generatedArticleResponse.mergeToDomain(local)
                }
                val key = articleId.toString()
                // 按 id 去重后写入缓存
                val distinct = remote.distinctBy { it.id }
                // An empty list removes the key.
                if (distinct.isEmpty()) {
                    _generatedArticlesByAIdMap.remove(key)
                } else {
                    // Storing may evict the least recently used essay list.
                    _generatedArticlesByAIdMap[key] = distinct.toMutableList()
                }
                // Returns the de-duplicated list itself rather than the stored copy.
                NetworkResult.Success(distinct)
            }
            is NetworkResult.ClientError -> networkResult
            is NetworkResult.ServerError -> networkResult
        }
    }


    // ========== version count ==========

    // Fetches the version count of a style and writes it into every cached article of that style.
    suspend fun fetchVersionCountForStyle(generateArticleStyleId: Int): Int {
        // Styles 0 and below have no versions, so no request is made and 0 is returned.
        if (generateArticleStyleId <= 0) return 0
        // The count comes from the server, not from the length of any cached list.
        val result = RetrofitClient.safeApiCall { RetrofitClient.apiService.getVersionCount(generateArticleStyleId) }
        return when (result) {
            is NetworkResult.Success -> {
                // A missing payload counts as 0.
                val vc = result.data?.versionCount ?: 0
                // A count of 0 leaves every cache as it was.
                if (vc > 0) {
                    // Every recent entry of the style gets the new count.
                    for (i in _recentArticles.indices) {
                        if (_recentArticles[i].generateArticleStyleId == generateArticleStyleId) {
                            _recentArticles[i] = _recentArticles[i].copy(versionCount = vc)
                        }
                    }
                    // Assigning to existing keys while iterating a HashMap does not change its
                    // structure, so the loop continues normally.
                    for ((k, v) in _generatedArticleDetailCache) {
                        if (v.generateArticleStyleId == generateArticleStyleId) {
                            _generatedArticleDetailCache[k] = v.copy(versionCount = vc)
                        }
                    }
                    // Items are replaced in place inside each list.
                    for ((_, list) in _generatedArticlesByAIdMap) {
                        for (i in list.indices) {
                            if (list[i].generateArticleStyleId == generateArticleStyleId) {
                                list[i] = list[i].copy(versionCount = vc)
                            }
                        }
                    }
                    // Both maps are updated the same way, but _articleDetailVersionCache is not.
                    for ((_, list) in _generatedArticlesByPIdMap) {
                        for (i in list.indices) {
                            if (list[i].generateArticleStyleId == generateArticleStyleId) {
                                list[i] = list[i].copy(versionCount = vc)
                            }
                        }
                    }
                }
                // Returns the count even when it is 0.
                vc
            }
            else -> 0
        }
    }


    /**
     * Log tag used by the paragraph and title flows; some other flows pass their own literal tags.
     */
    private const val TAG = "AppRepository"

    // ========= 文章生成 =========

    /**
     * 提交文章生成请求，等待服务端返回真实 generateArticleId
     *
     * 流程：
     * 1. 调用生成接口，服务端返回 generateArticleId + draftTitle
     * 2. 写入本地缓存占位数据
     * 3. 客户端写入 pending_tasks 记录本次生成任务
     */
    suspend fun submitGenerateArticle(
        profileId: Int,
        draftTitle: String,
        draftContent: String,
        articleIds: List<Int>,
        extraRule: String,
        styleTendency: Int,
        generateContentScope: Int,
        materialIds: List<Int>,
        materialUsageMode: Int,
        isFree: Int,
        sourceGenerateArticleId: Int?
    ): NetworkResult<GenerateResponse> {
        // Bundles every generation option into a single request.
        val request = GenerateRequest(
            profileId = profileId,
            draftTitle = draftTitle,
            draftContent = draftContent,
            articleIds = articleIds,
            extraRule = extraRule,
            styleTendency = styleTendency,
            generateContentScope = generateContentScope,
            materialIds = materialIds,
            materialUsageMode = materialUsageMode,
            isFree = isFree,
            sourceGenerateArticleId = sourceGenerateArticleId
        )
        // 响应码 >= 0 即视为成功
        val result = RetrofitClient.safeApiCall(isSuccessCode = { code -> code >= 0 }) {
            // Any body code ≥ 0 counts as success here, unlike most calls, which expect
            // HttpStatusCode.Success.
            RetrofitClient.apiService.generateArticle(request)
        }

        // On error the result is returned at the end with no local change.
        if (result is NetworkResult.Success) {
            // 有真实响应数据：服务端返回了 generateArticleId + draftTitle
            // 将服务端真实 ID 写入本地缓存占位数据
            val data = result.data
            // Two success paths: with a GenerateResponse the server id is used, otherwise a
            // client-built placeholder is used.
            if (data is GenerateResponse) {
                val essayIdStrs = articleIds.map { it.toString() }
                // The positional arguments fill done = 0, an empty title and empty content; the
                // article starts unfinished with only its draft.
                val serverPlaceholder = GeneratedArticle(
                    id = data.generateArticleId.toString(),  // 服务端真实 ID
                    profileId = profileId.toString(),
                    generateArticleStyleId = data.generateArticleStyleId,
                    0,
                    draftTitle = data.draftTitle,
                    "",
                    draftContent = data.draftContent,
                    "",
                    referenceTitles = data.referenceTitles ?: emptyList(),
                    referenceArticleIds = essayIdStrs,
                    extraRule = data.extraRule ?: "",
                    styleTendency = data.styleTendency ?: 1,
                    generateContentScope = data.generateContentScope ?: generateContentScope,
                    createdAt = System.currentTimeMillis(),
                    isFree = isFree
                )
                // The placeholder enters every cache so lists show the new article before the next
                // fetch.
                insertPlaceholderToAllCaches(serverPlaceholder, essayIdStrs)
                // Raises the submit counter and, through it, the quota counter.
                notifyGenerationSubmitted()

                // 清理旧 pending_tasks 记录
                try {
                    // Removes any older pending record and notification for the same id before
                    // adding the new one. Both steps share one try, so a failing delete also skips
                    // the notification cancel.
                    PendingTaskRepository.deleteByTaskTypeAndTargetId(
                        1,
                        serverPlaceholder.id
                    )
                    NotificationHelper.cancelArticleReadyNotification(serverPlaceholder.id)
                } catch (e: Exception) {
                    Log.e("AppRepo", "submitGenerateArticle: 清理旧 pending 记录失败", e)
                }

                // 将本次生成任务插入 pending_tasks
                try {
                    // Records a task of type 1 targeting the new id, with a word estimate derived
                    // from the content scope.
                    val insertResult = PendingTaskRepository.insertTask(
                        1,
                        serverPlaceholder.id,
                        serverPlaceholder.draftTitle,
                        estimatedWordsForScope(serverPlaceholder.generateContentScope)
                    )
                    // Only logs the insert result; a failure is caught below and does not change
                    // the returned success.
                    Log.d("AppRepo", "submitGenerateArticle: insertTask result=${insertResult.toLong()} targetId=${serverPlaceholder.id}")
                } catch (e: Exception) {
                    Log.e("AppRepo", "submitGenerateArticle: insertTask 失败", e)
                }

                // Returns the server data unchanged.
                return NetworkResult.Success(data)
            } else {
                // Logs the actual data type, or "null", before taking the fallback path.
                Log.w(TAG, "submitGenerateArticle: 服务端返回 code>=0 但 data=${data?.javaClass?.simpleName ?: "null"}，视为提交成功")
                // code>=0 视为提交成功，使用客户端兜底占位数据
                val essayIds = articleIds.map { it.toString() }
                // Without a server id, the placeholder id is the hash code of the draft title as a
                // string, so two submits with the same title share an id.
                val fallbackPlaceholder = GeneratedArticle(
                    id = draftTitle.hashCode().toString(),
                    profileId = profileId.toString(),
                    generateArticleStyleId = 0,
                    0,
                    draftTitle = draftTitle,
                    "",
                    draftContent = draftContent,
                    "",
                    referenceTitles = emptyList(),
                    referenceArticleIds = essayIds,
                    extraRule = extraRule,
                    styleTendency = styleTendency,
                    generateContentScope = generateContentScope,
                    createdAt = System.currentTimeMillis(),
                    isFree = isFree
                )
                // No pending task is recorded on this path.
                insertPlaceholderToAllCaches(fallbackPlaceholder, essayIds)
                notifyGenerationSubmitted()

                // The returned response has id 0 and style id 0, and echoes the caller's draft
                // fields.
                return NetworkResult.Success(
                    GenerateResponse(
                        generateArticleId = 0,
                        generateArticleStyleId = 0,
                        draftTitle = draftTitle,
                        draftContent = draftContent,
                        extraRule = extraRule
                    )
                )
            }
        }

        // Only non-success results reach this line.
        return result
    }


    /**
     * Saves a draft and caches a placeholder. The request goes straight to apiService instead of
     * safeApiCall, and the error mapping is written out below.
     */
    suspend fun submitDraftArticle(
        profileId: Int,
        draftTitle: String,
        draftContent: String = "",
        articleIds: List<Int>,
        extraRule: String = "",
        styleTendency: Int = 1,
        generateContentScope: Int = 1,
        materialIds: List<Int> = emptyList(),
        materialUsageMode: Int = 0,
        isFree: Int = 0
    ): NetworkResult<GenerateResponse> {
        // The first seven arguments are positional and follow the request's constructor order.
        val requestBody = GenerateRequest(
            profileId,
            draftTitle,
            draftContent,
            articleIds,
            extraRule,
            styleTendency,
            generateContentScope,
            materialIds = materialIds,
            materialUsageMode = materialUsageMode,
            isFree = isFree
        )
        // 后端以 code>=0 表示成功
        val codeCheck: (Int) -> Boolean = { it >= 0 }
        // Turns the raw response or exception into a NetworkResult the same way as the other
        // inline calls.
        val response: NetworkResult<Any> = try {
            val apiResponse = RetrofitClient.apiService.saveDraftArticle(requestBody)
            if (codeCheck(apiResponse.code)) {
                // A null payload becomes Unit, which then fails the cast below and takes the
                // fallback path.
                NetworkResult.Success(apiResponse.data ?: Unit)
            } else {
                Log.w(
                    "RetrofitClient",
                    "safeApiCall codeCheck failed: code=${apiResponse.code}, message=${apiResponse.message}"
                )
                // A failing body code is reported as ClientError with the server's code and
                // message.
                NetworkResult.ClientError(apiResponse.code, apiResponse.message)
            }
        } catch (e: HttpException) {
            // Reads the error body so a server message can be shown instead of the bare status
            // text.
            val errorBody = e.response()?.errorBody()?.string()
            Log.e("RetrofitClient", "safeApiCall HttpException: code=${e.code()}, body=$errorBody", e)
            val message = RetrofitClient.parseErrorMessage(errorBody) ?: e.message() ?: "请求失败"
            // HTTP 4xx becomes ClientError and every other status becomes ServerError.
            if (e.code() in 400..499) {
                NetworkResult.ClientError(e.code(), message)
            } else {
                NetworkResult.ServerError(e.code(), message, e)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine still stops; on the JVM the coroutine
            // cancellation exception is this class.
            throw e
        } catch (e: Exception) {
            Log.e("RetrofitClient", "safeApiCall Exception: ${e.javaClass.simpleName}: ${e.message}", e)
            // Failures with no HTTP response, such as I/O errors, get code -1 and a fixed message.
            NetworkResult.ServerError(-1, "网络异常，请稍后重试", e, true)
        }
        return when (response) {
            is NetworkResult.Success -> {
                // Draft saves with data use the server id.
                val data = response.data as? GenerateResponse
                if (data != null) {
                    val essayIds = articleIds.map { it.toString() }
                    // A draft placeholder gets done = -1, where a generation submit uses 0.
                    val placeholder = GeneratedArticle(
                        data.generateArticleId.toString(),
                        profileId.toString(),
                        data.generateArticleStyleId,
                        -1,
                        data.draftTitle,
                        "",
                        data.draftContent,
                        "",
                        data.referenceTitles ?: emptyList(),
                        essayIds,
                        data.extraRule ?: "",
                        data.styleTendency ?: 1,
                        data.generateContentScope ?: generateContentScope,
                        createdAt = System.currentTimeMillis(),
                        isFree = isFree
                    )
                    insertPlaceholderToAllCaches(placeholder, essayIds)
                    notifyGenerationSubmitted()
                    NetworkResult.Success(data)
                } else {
                    // data 不是 GenerateResponse 但已成功提交（后端返回 code>=0 但 data 可能为空）
                    Log.w("AppRepository", "submitDraftArticle: 服务端返回 code>=0 但 data=${response.data?.javaClass?.simpleName ?: "null"}，视为保存成功")
                    val essayIds = articleIds.map { it.toString() }
                    // As in submitGenerateArticle, the fallback id is the hash code of the draft
                    // title.
                    val placeholderId = draftTitle.hashCode().toString()
                    val placeholder = GeneratedArticle(
                        placeholderId,
                        profileId.toString(),
                        0,
                        -1,
                        draftTitle,
                        "",
                        draftContent,
                        "",
                        emptyList(),
                        essayIds,
                        extraRule,
                        styleTendency,
                        generateContentScope,
                        createdAt = System.currentTimeMillis(),
                        isFree = isFree
                    )
                    // The draft placeholder enters every cache; no pending task is recorded for
                    // drafts.
                    insertPlaceholderToAllCaches(placeholder, essayIds)
                    notifyGenerationSubmitted()
                    // 构造一个占位 GenerateResponse，ID 为 0 表示后端未返回具体 ID
                    NetworkResult.Success(GenerateResponse(
                        generateArticleId = 0,
                        generateArticleStyleId = 0,
                        draftTitle = draftTitle,
                        draftContent = draftContent,
                        extraRule = extraRule
                    ))
                }
            }
            is NetworkResult.ClientError -> response
            is NetworkResult.ServerError -> response
        }
    }


    /**
     * Imports a finished article and caches it as done = 1 with isImported = 1.
     */
    suspend fun importArticle(
        profileId: Int,
        title: String,
        content: String,
        systemArticleId: Int,
        source: String
    ): NetworkResult<ImportArticleResponse> {
        // A systemArticleId of 0 or less sends no reference ids.
        val request = ImportArticleRequest(
            profileId = profileId,
            title = title,
            content = content,
            articleIds = if (systemArticleId > 0) listOf(systemArticleId) else emptyList(),
            source = source
        )
        val apiResult = RetrofitClient.safeApiCall {
            RetrofitClient.apiService.importArticle(request)
        }
        if (apiResult is NetworkResult.Success) {
            // A success whose data is not an ImportArticleResponse becomes ServerError(-1, …).
            val responseData = apiResult.data as? ImportArticleResponse
            if (responseData != null) {
                // The same positive-id check decides the reference essay ids cached with the
                // article.
                val referenceEssayIds = if (systemArticleId > 0) listOf(systemArticleId.toString()) else emptyList()
                // If the sample essay lookup finds no title, the name is blank and
                // referenceTitles falls back to "无".
                val profileName = if (systemArticleId > 0) {
                    // The title of the referenced essay, used below as the reference title.
                    getSampleEssayById(systemArticleId.toString())?.title ?: ""
                } else {
                    ""
                }
                // Placeholder entry for the submitted article in the cached lists
                insertPlaceholderToAllCaches(
                    GeneratedArticle(
                        id = responseData.generateArticleId.toString(),
                        profileId = profileId.toString(),
                        generateArticleStyleId = responseData.generateArticleStyleId,
                        done = 1,
                        title = responseData.title,
                        draftContent = "",
                        content = content,
                        referenceArticleIds = referenceEssayIds,
                        referenceTitles = if (profileName.isNotBlank()) listOf(profileName) else listOf("无"),
                        profileName = "自定义风格",
                        createdAt = System.currentTimeMillis(),
                        mtime = System.currentTimeMillis(),
                        isImported = 1
                    ),
                    referenceEssayIds
                )
                // Signals a submission so lists and quota refresh.
                notifyGenerationSubmitted()
                // Returns the response data unchanged.
                return NetworkResult.Success(responseData)
            } else {
                return NetworkResult.ServerError(
                    -1,
                    "导入文章响应数据异常",
                    null
                )
            }
        }
        // Only error results reach this line.
        return apiResult
    }

    /**
     * Fetches a web page through the server and returns it; nothing is cached.
     */
    suspend fun fetchArticleFromUrl(url: String): NetworkResult<WebFetchResponse> {
        val apiResult = RetrofitClient.safeApiCall {
            RetrofitClient.apiService.fetchWebPage(WebFetchRequest(url))
        }
        if (apiResult is NetworkResult.Success) {
            // A success whose data is not a WebFetchResponse becomes ServerError(-1, …).
            val responseData = apiResult.data as? WebFetchResponse
            if (responseData != null) {
                return NetworkResult.Success(responseData)
            } else {
                return NetworkResult.ServerError(
                    -1,
                    "网页抓取响应数据异常",
                    null
                )
            }
        }
        // Errors pass through unchanged.
        return apiResult
    }


    /**
     * Loads every version of a style. Body codes 0, 1000 and HttpStatusCode.Success count as
     * success.
     */
    suspend fun fetchArticleVersions(styleId: Int): NetworkResult<List<ArticleVersionResponse>> {
        val isCodeOk: (Int) -> Boolean = { it == 0 || it == 1000 || it == HttpStatusCode.Success }
        val result: NetworkResult<List<ArticleVersionResponse>> = try {
            // The request is made directly, with the error mapping written inline.
            val response = RetrofitClient.apiService.getArticleVersions(styleId)
            if (isCodeOk(response.code)) {
                // A missing payload stays null and is read below as no versions
                @Suppress("UNCHECKED_CAST")
                (NetworkResult.Success(response.data) as NetworkResult<List<ArticleVersionResponse>>)
            } else {
                Log.w("RetrofitClient", "safeApiCall codeCheck failed: code=${response.code}, message=${response.message}")
                // A rejected body code becomes ClientError with the server's code and message.
                NetworkResult.ClientError(response.code, response.message)
            }
        } catch (e: HttpException) {
            val errorBody = e.response()?.errorBody()?.string()
            Log.e("RetrofitClient", "safeApiCall HttpException: code=${e.code()}, body=$errorBody", e)
            val message = RetrofitClient.parseErrorMessage(errorBody) ?: e.message() ?: "请求失败"
            // HTTP 4xx becomes ClientError, everything else ServerError.
            if (e.code() in 400..499) {
                NetworkResult.ClientError(e.code(), message)
            } else {
                NetworkResult.ServerError(e.code(), message, e)
            }
        } catch (e: CancellationException) {
            // Cancellation propagates.
            throw e
        } catch (e: Exception) {
            Log.e("RetrofitClient", "safeApiCall Exception: ${e.javaClass.simpleName}: ${e.message}", e)
            // -1 stands for a failure with no HTTP status, such as a timeout.
            NetworkResult.ServerError(-1, "网络异常，请稍后重试", e, true)
        }
        return when (result) {
            is NetworkResult.Success -> {
                // Keeps only the elements that are ArticleVersionResponse; a null payload gives an
                // empty list.
                val versions = (result.data as? List<*>)?.filterIsInstance<ArticleVersionResponse>() ?: emptyList()
                // Only finished versions are cached
                _articleVersionsCache[styleId] = versions.filter { it.done == 1 }
                // The caller gets every version, unfinished ones included, while the cache holds
                // only finished ones.
                NetworkResult.Success(versions)
            }
            else -> result
        }
    }

    /**
     * Returns the stored list itself, or an empty list when the style has none.
     */
    fun getCachedArticleVersions(styleId: Int): List<ArticleVersionResponse> =
        _articleVersionsCache[styleId] ?: emptyList()

    /**
     * Returns a copy of the finished-version group.
     */
    fun getCachedArticleDetailVersions(styleId: Int): List<GeneratedArticle> =
        _articleDetailVersionCache[styleId]?.toList() ?: emptyList()

    /**
     * Searches every style group for the version id.
     */
    fun getCachedArticleDetailVersion(versionId: String): GeneratedArticle? =
        _articleDetailVersionCache.values.flatten().firstOrNull { it.id == versionId }

    /**
     * Extracts the main points of an imported article. type and onlyShow are passed to the server
     * as given.
     */
    suspend fun extractImportArticlePoints(
        id: String,
        type: Int = 0,
        onlyShow: Int = 0
    ): NetworkResult<ExtractPointsResponse> {
        // Same accepted body codes as fetchArticleVersions.
        val isCodeOk: (Int) -> Boolean = { it == 0 || it == 1000 || it == HttpStatusCode.Success }
        val result: NetworkResult<ExtractPointsResponse> = try {
            val response = RetrofitClient.apiService.extractImportArticlePoints(id, type, onlyShow)
            // Only a passing body code is wrapped as success.
            if (isCodeOk(response.code)) {
                // A missing payload stays null and is turned into a ServerError below
                (NetworkResult.Success(response.data) as NetworkResult<ExtractPointsResponse>)
            } else {
                Log.w("RetrofitClient", "safeApiCall codeCheck failed: code=${response.code}, message=${response.message}")
                NetworkResult.ClientError(response.code, response.message)
            }
        } catch (e: HttpException) {
            val errorBody = e.response()?.errorBody()?.string()
            Log.e("RetrofitClient", "safeApiCall HttpException: code=${e.code()}, body=$errorBody", e)
            val message = RetrofitClient.parseErrorMessage(errorBody) ?: e.message() ?: "请求失败"
            // HTTP 4xx becomes ClientError, everything else ServerError.
            if (e.code() in 400..499) {
                NetworkResult.ClientError(e.code(), message)
            } else {
                NetworkResult.ServerError(e.code(), message, e)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("RetrofitClient", "safeApiCall Exception: ${e.javaClass.simpleName}: ${e.message}", e)
            NetworkResult.ServerError(-1, "网络异常，请稍后重试", e, true)
        }
        // Rebinds the name result so the when can smart-cast it; behaviour is the same as a plain
        // when.
        return result.let { result ->
            when (result) {
                is NetworkResult.Success -> {
                    // A null or mismatched payload becomes ServerError(-1, …).
                    val data = result.data as? ExtractPointsResponse
                    if (data != null) {
                        NetworkResult.Success(data)
                    } else {
                        NetworkResult.ServerError(-1, "要点提取失败：服务端未返回数据")
                    }
                }
                else -> result
            }
        }
    }


    /**
     * 诊断文章问题。
     *
     * @param id          文章ID（即 GeneratedArticle.id）
     * @param category    问题类型：writing（编写问题）/ data（数据问题），可为空
     * @param type        类型，可为空
     * @param articleMd5  当前文章的唯一标识码，由前一次接口返回提供，可为空
     */
    suspend fun diagnoseArticle(
        id: String,
        category: String?,
        type: String?,
        articleMd5: String?
    ): NetworkResult<DiagnoseResponse> {
        // 空白参数按未传处理
        val request = DiagnoseRequest(
            category?.takeIf { it.isNotBlank() },
            type?.takeIf { it.isNotBlank() },
            articleMd5?.takeIf { it.isNotBlank() }
        )
        // Blank optional arguments are sent as null. Only body code HttpStatusCode.Success counts
        // as success, and a success without data becomes ServerError(-1, …).
        return when (val result = RetrofitClient.safeApiCall(
            block = { RetrofitClient.apiService.diagnoseArticle(id, request) },
            isSuccessCode = { it == HttpStatusCode.Success }
        )) {
            is NetworkResult.Success -> {
                if (result.data != null) {
                    NetworkResult.Success(result.data)
                } else {
                    NetworkResult.ServerError(-1, "问题检测失败：服务端未返回数据")
                }
            }
            is NetworkResult.ClientError -> result
            is NetworkResult.ServerError -> result
        }
    }

    /**
     * 更新文章要点。
     * 调用成功后，同步将各缓存中对应文章的 draftContent 更新为传入的 draftContent。
     *
     * @param articleId    文章ID（即 GeneratedArticle.id）
     * @param draftContent 要更新的要点内容
     */
    suspend fun updateArticlePoints(
        articleId: String,
        draftContent: String
    ): NetworkResult<Unit> {
        // Sends only the new draft content.
        val request = UpdateArticlePointsRequest(draftContent)
        // Only body code HttpStatusCode.Success counts as success.
        return when (val result = RetrofitClient.safeApiCall(
            block     = { RetrofitClient.apiService.updateArticlePoints(articleId, request) },
            isSuccessCode = { it == HttpStatusCode.Success }
        )) {
            is NetworkResult.Success -> {
                // 接口成功后，通用更新所有缓存中对应文章的要点内容
                updateArticleStateInAllCaches(articleId) { art ->
                    art.copy(draftContent = draftContent)
                }
                // The cached draftContent was updated just above, only after the server accepted
                // it.
                android.util.Log.d(TAG, "updateArticlePoints: 成功, articleId=$articleId")
                NetworkResult.Success(Unit)
            }
            is NetworkResult.ClientError -> result
            is NetworkResult.ServerError -> result
        }
    }


    /**
     * Regenerates an existing article. It replaces the old id in every cache with a placeholder of
     * the new generation and carries the profile name, the free and imported flags, and the keep
     * version over from the old copy.
     */
    suspend fun submitRegenerateArticle(
        id: String,
        profileId: Int,
        draftTitle: String,
        draftContent: String,
        articleIds: List<Int>,
        extraRule: String,
        styleTendency: Int,
        generateContentScope: Int,
        keepVersion: Int,
        materialIds: List<Int>,
        materialUsageMode: Int = 0
    ): NetworkResult<GenerateResponse> {
        val request = GenerateRequest(
            profileId = profileId,
            draftTitle = draftTitle,
            draftContent = draftContent,
            articleIds = articleIds,
            extraRule = extraRule,
            styleTendency = styleTendency,
            generateContentScope = generateContentScope,
            keepVersion = keepVersion,
            materialIds = materialIds,
            materialUsageMode = materialUsageMode
        )
        Log.d("AppRepository", "submitRegenerateArticle: id=$id, profileId=$profileId, draftTitle=$draftTitle")
        // Only HttpStatusCode.Success counts as success.
        val codeCheck: (Int) -> Boolean = { it == HttpStatusCode.Success }
        // 调用接口并把响应、HTTP 错误和其他异常统一转换为 NetworkResult
        val result: NetworkResult<GenerateResponse> = try {
            // Called directly, with the error mapping inline.
            val apiResponse = RetrofitClient.apiService.regenerateArticle(id, request)
            if (!codeCheck(apiResponse.code)) {
                Log.w("RetrofitClient", "safeApiCall codeCheck failed: code=${apiResponse.code}, message=${apiResponse.message}")
                NetworkResult.ClientError(apiResponse.code, apiResponse.message)
            } else {
                // A null data stays null and takes the fallback path below, so the submit still
                // counts as a success.
                (NetworkResult.Success(apiResponse.data) as NetworkResult<GenerateResponse>)
            }
        } catch (e: HttpException) {
            val errorBody = e.response()?.errorBody()?.string()
            Log.e("RetrofitClient", "safeApiCall HttpException: code=${e.code()}, body=$errorBody", e)
            val message = RetrofitClient.parseErrorMessage(errorBody) ?: e.message() ?: "请求失败"
            if (e.code() in 400..499) {
                NetworkResult.ClientError(e.code(), message)
            } else {
                NetworkResult.ServerError(e.code(), message, e)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("RetrofitClient", "safeApiCall Exception: ${e.javaClass.simpleName}: ${e.message}", e)
            NetworkResult.ServerError(-1, "网络异常，请稍后重试", e, true)
        }
        Log.d("AppRepository", "submitRegenerateArticle: result class=${result.javaClass.simpleName}, isSuccess=${result.isSuccess}")
        // Errors return here with no local change.
        if (result !is NetworkResult.Success) return result

        // 清除该稿件的素材缓存
        val articleIdInt = id.toIntOrNull()
        if (articleIdInt != null) {
            // Materials are cached by numeric article id and dropped so they are loaded again.
            MaterialRepository.cachedArticleMaterials.remove(articleIdInt)
        }

        val raw = result.data
        val response = raw as? GenerateResponse
        // Without a GenerateResponse the old id is reused for the placeholder.
        if (response == null) {
            val dataType = raw?.javaClass?.simpleName ?: "null"
            Log.w("AppRepository", "submitRegenerateArticle: 兜底路径 data=$dataType，视为提交成功")
            val articleIds = articleIds.map { it.toString() }
            // Read before the delete below, which would remove it.
            val previousArticle = getGeneratedArticleById(id)
            val recentCounterpart = _recentArticles.firstOrNull { it.id == id }
            // Flags are 1 if either the cached copy or the recent copy had them.
            val (inheritedSourceFree, inheritedRefImported) = resolveInheritedFreeAndImported(previousArticle, recentCounterpart)
            val inheritedProfileName = resolveInheritedProfileName(previousArticle, profileId.toString())
            // The style id is set to 0 because no new style id was returned.
            val placeholder = GeneratedArticle(
                id = id,
                profileId = profileId.toString(),
                generateArticleStyleId = 0,
                done = 0,
                draftTitle = draftTitle,
                title = "",
                draftContent = draftContent,
                content = "",
                referenceTitles = previousArticle?.referenceTitles ?: emptyList(),
                referenceArticleIds = articleIds,
                extraRule = extraRule,
                styleTendency = styleTendency,
                generateContentScope = generateContentScope,
                profileName = inheritedProfileName,
                createdAt = System.currentTimeMillis(),
                isFree = inheritedSourceFree,
                isImported = inheritedRefImported,
                lastKeepVersion = keepVersion
            )
            // The old copies are deleted first, then the placeholder with the same id is inserted,
            // so no stale fields are carried over.
            deleteArticleFromAllCaches(id)
            insertPlaceholderToAllCaches(placeholder, articleIds)
            // Moves the history title to the draft title under the old style id.
            RecentlyBrowsedRepository.onTitleChanged(id, previousArticle?.generateArticleStyleId ?: 0, draftTitle)
            // Stores the keep version under the id the placeholder uses.
            SettingsManager.setArticleKeepVersion(placeholder.id, keepVersion)
            notifyGenerationSubmitted()
            // Shadows the earlier local of the same name; a non-numeric id gives 0.
            val articleIdInt = id.toIntOrNull() ?: 0
            return NetworkResult.Success(
                GenerateResponse(
                    generateArticleStyleId = 0,
                    generateArticleId = articleIdInt,
                    draftTitle = draftTitle,
                    draftContent = draftContent,
                    extraRule = extraRule
                )
            )
        }

        Log.d("AppRepository", "submitRegenerateArticle: normal path, newId=${response.generateArticleId}")
        val articleIds = articleIds.map { it.toString() }
        // The old copy is looked up again for the normal path.
        val previousArticle = getGeneratedArticleById(id)
        val recentCounterpart = _recentArticles.firstOrNull { it.id == id }
        val (inheritedSourceFree, inheritedRefImported) = resolveInheritedFreeAndImported(previousArticle, recentCounterpart)
        val inheritedProfileName = resolveInheritedProfileName(previousArticle, profileId.toString())
        // The new generation uses the server id and style id, and server fields override the
        // caller's where present.
        val article = GeneratedArticle(
            id = response.generateArticleId.toString(),
            profileId = profileId.toString(),
            generateArticleStyleId = response.generateArticleStyleId,
            done = 0,
            draftTitle = response.draftTitle,
            title = "",
            draftContent = response.draftContent,
            content = "",
            referenceTitles = response.referenceTitles
                ?: previousArticle?.referenceTitles
                ?: emptyList(),
            referenceArticleIds = articleIds,
            extraRule = response.extraRule ?: "",
            styleTendency = response.styleTendency ?: 1,
            generateContentScope = response.generateContentScope ?: generateContentScope,
            profileName = inheritedProfileName,
            createdAt = System.currentTimeMillis(),
            isFree = inheritedSourceFree,
            isImported = inheritedRefImported,
            lastKeepVersion = keepVersion
        )
        // The old id leaves every cache, and the new id enters below.
        deleteArticleFromAllCaches(id)
        insertPlaceholderToAllCaches(article, articleIds)
        // The browsing history moves from the old id to the new one.
        RecentlyBrowsedRepository.migrateArticle(id, article.id, article.draftTitle, article.generateArticleStyleId)
        // The keep version is stored under the new id, so the next detail merge can find it.
        SettingsManager.setArticleKeepVersion(article.id, keepVersion)
        notifyGenerationSubmitted()
        // 清理旧稿件对应的 pending 任务，再写入新任务
        try {
            // The pending task and notification of the old id are cleared first; both share one
            // try.
            PendingTaskRepository.deleteByTaskTypeAndTargetId(1, id)
            NotificationHelper.cancelArticleReadyNotification(id)
        } catch (e: Exception) {
            android.util.Log.e("AppRepo", "submitRegenerate: 清理旧 pending 记录失败", e)
        }
        try {
            // Records a type 1 task for the new id.
            val insertOk = PendingTaskRepository.insertTask(
                taskType = 1,
                targetId = article.id,
                articleTitle = article.draftTitle,
                estWords = estimatedWordsForScope(article.generateContentScope)
            )
            android.util.Log.d("AppRepo", "submitRegenerate: insertTask result=$insertOk targetId=${article.id}")
        } catch (e: Exception) {
            android.util.Log.e("AppRepo", "submitRegenerate: insertTask 失败", e)
        }
        // Returns the server response.
        return NetworkResult.Success(response)
    }


    /**
     * Asks the server to rewrite one paragraph. The request carries a hash of the old text, and a
     * successful submit is tracked as paragraph op 1.
     */
    suspend fun submitRegenerateParagraph(
        articleId: String,
        oldContent: String,
        paragraphIndex: Int? = null,
        extraRule: String,
        styleTendency: Int = 1,
        isRetry: Boolean = false,
        suppressListTop: Boolean = false
    ): NetworkResult<ParagraphRegenerateResponse> {
        // A non-numeric article id is sent as 0.
        val numericId = articleId.toIntOrNull() ?: 0
        val request = ParagraphRegenerateRequest(
            generateArticleId = numericId,
            oldContent = oldContent,
            paragraphIndex = paragraphIndex,
            oldContentHash = ContentHashUtil.paragraphHash(oldContent),
            extraRule = extraRule,
            styleTendency = styleTendency,
            retryFlag = if (isRetry) 1 else null
        )
        Log.d(TAG, "submitRegenerateParagraph: articleId=$articleId")
        // Only HttpStatusCode.Success counts as success.
        val codeCheck: (Int) -> Boolean = { code -> code == HttpStatusCode.Success }
        val result: NetworkResult<ParagraphRegenerateResponse> = try {
            val response: ApiResponse<ParagraphRegenerateResponse> =
                RetrofitClient.apiService.regenerateParagraph(request)
            if (codeCheck(response.code)) {
                // 无 data 时保留 null，由下方兜底路径按提交成功处理
                (NetworkResult.Success(response.data) as NetworkResult<ParagraphRegenerateResponse>)
            } else {
                Log.w("RetrofitClient", "safeApiCall codeCheck failed: code=${response.code}, message=${response.message}")
                // A rejected body code becomes ClientError.
                NetworkResult.ClientError(response.code, response.message)
            }
        } catch (e: HttpException) {
            val errorBody = e.response()?.errorBody()?.string()
            Log.e("RetrofitClient", "safeApiCall HttpException: code=${e.code()}, body=$errorBody", e)
            val message = RetrofitClient.parseErrorMessage(errorBody) ?: e.message() ?: "请求失败"
            // HTTP 4xx becomes ClientError, everything else ServerError.
            if (e.code() in 400..499) {
                NetworkResult.ClientError(e.code(), message)
            } else {
                NetworkResult.ServerError(e.code(), message, e)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("RetrofitClient", "safeApiCall Exception: ${e.javaClass.simpleName}: ${e.message}", e)
            // Code -1 marks a failure with no HTTP status.
            NetworkResult.ServerError(-1, "网络异常，请稍后重试", e, true)
        }
        Log.d(TAG, "submitRegenerateParagraph: result class=${result.javaClass.simpleName}, isSuccess=${result.isSuccess}")
        // Both success branches track the task the same way; only the returned body differs.
        if (result is NetworkResult.Success) {
            val vm = result.data as? ParagraphRegenerateResponse
            if (vm == null) {
                // 未取得响应体时按提交成功处理
                Log.w(TAG, "submitRegenerateParagraph: 兜底路径，视为提交成功")
                trackParagraphTaskSubmitted(articleId, 1, suppressListTop)
                // The fallback response has paragraph id 0 and the numeric article id.
                return NetworkResult.Success(ParagraphRegenerateResponse(0, numericId))
            }
            trackParagraphTaskSubmitted(articleId, 1, suppressListTop)
            return NetworkResult.Success(vm)
        }
        return result
    }

    /**
     * Shared bookkeeping after any paragraph task is submitted. It marks the article's paragraph
     * task as pending in every cache, clears a dismissed paragraph label, replaces the type 2
     * pending record, and raises a counter.
     */
    private suspend fun trackParagraphTaskSubmitted(
        articleId: String,
        paragraphOp: Int,
        suppressListTop: Boolean
    ) {
        // paragraphDone = 0 marks the task as running; done and discard later clear it to null.
        updateGeneratedArticleParagraphInCache(articleId, 0)
        // Records which paragraph operation is running: 1, 2, 3 or 4 depending on the submitting
        // method.
        updateGeneratedArticleParagraphOpInCache(articleId, paragraphOp)
        // Removing the id lets the paragraph label show again for the new task.
        dismissedParagraphLabelIds.remove(articleId)
        try {
            // Any older paragraph task of the same article is removed before the new record, so
            // one article keeps a single type 2 record when both steps succeed.
            PendingTaskRepository.deleteByTaskTypeAndTargetId(2, articleId)
        } catch (e: Exception) {
            Log.e("AppRepo", "trackParagraphTaskSubmitted: 清理旧 pending 记录失败", e)
        }
        try {
            // Type 2 record with an empty title.
            val insertResult = PendingTaskRepository.insertTask(2, articleId, "")
            Log.d("AppRepo", "trackParagraphTaskSubmitted: insertTask result=$insertResult targetId=$articleId")
        } catch (e: Exception) {
            Log.e("AppRepo", "trackParagraphTaskSubmitted: insertTask 失败", e)
        }
        // suppressListTop raises only the quota counter; otherwise the submit counter, which also
        // raises quota.
        if (suppressListTop) {
            notifyQuotaChanged()
        } else {
            notifyGenerationSubmitted()
        }
    }


    // ========== 操作按钮：在段落后插入提交 ==========
    /**
     * 提交"在段落后插入"任务（后端异步）
     */
    suspend fun submitInsertParagraph(
        articleId: String,
        oldContent: String,
        paragraphIndex: Int?,
        extraRule: String?,
        styleTendency: Int,
        isRetry: Boolean,
        suppressListTop: Boolean
    ): NetworkResult<ParagraphRegenerateResponse> {
        // Asks the server to insert a paragraph after an anchor paragraph. The anchor is hashed
        // with insertAnchorHash instead of paragraphHash, and the task is tracked as op 2.
        val request = ParagraphInsertRequest(
            generateArticleId = articleId.toIntOrNull() ?: 0,
            oldContent = oldContent,
            paragraphIndex = paragraphIndex,
            oldContentHash = ContentHashUtil.insertAnchorHash(oldContent),
            extraRule = extraRule ?: "",
            styleTendency = styleTendency,
            retryFlag = if (isRetry) 1 else null
        )
        Log.d("AppRepository", "submitInsertParagraph: articleId=$articleId, anchor.len=${oldContent.length}")
        // Only HttpStatusCode.Success counts as success.
        val codeCheck: (Int) -> Boolean = { code -> code == HttpStatusCode.Success }
        val result: NetworkResult<ParagraphRegenerateResponse> = try {
            val response: ApiResponse<ParagraphRegenerateResponse> =
                RetrofitClient.apiService.insertParagraph(request)
            if (codeCheck(response.code)) {
                // 缺少 data 时保留 null，由下方兜底路径按提交成功处理
                (NetworkResult.Success(response.data) as NetworkResult<ParagraphRegenerateResponse>)
            } else {
                Log.w("RetrofitClient", "safeApiCall codeCheck failed: code=${response.code}, message=${response.message}")
                // A rejected body code becomes ClientError.
                NetworkResult.ClientError(response.code, response.message)
            }
        } catch (e: HttpException) {
            val errorBody = e.response()?.errorBody()?.string()
            Log.e("RetrofitClient", "safeApiCall HttpException: code=${e.code()}, body=$errorBody", e)
            val message = RetrofitClient.parseErrorMessage(errorBody) ?: e.message() ?: "请求失败"
            // HTTP 4xx becomes ClientError, everything else ServerError.
            if (e.code() in 400..499) {
                NetworkResult.ClientError(e.code(), message)
            } else {
                NetworkResult.ServerError(e.code(), message, e)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("RetrofitClient", "safeApiCall Exception: ${e.javaClass.simpleName}: ${e.message}", e)
            NetworkResult.ServerError(-1, "网络异常，请稍后重试", e, true)
        }
        Log.d("AppRepository", "submitInsertParagraph: result class=${result.javaClass.simpleName}, isSuccess=${result.isSuccess}")
        // Both success paths record the task; they differ only in the returned body.
        when (result) {
            is NetworkResult.Success -> {
                // 没有响应数据时走兜底路径
                val resp = result.data as? ParagraphRegenerateResponse
                if (resp != null) {
                    trackParagraphTaskSubmitted(articleId, paragraphOp = 2, suppressListTop = suppressListTop)
                    return NetworkResult.Success(resp)
                }
                Log.w("AppRepository", "submitInsertParagraph: 兜底路径，视为提交成功")
                trackParagraphTaskSubmitted(articleId, paragraphOp = 2, suppressListTop = suppressListTop)
                // The fallback response uses paragraph id 0 and the numeric article id, or 0 when
                // the id is not numeric.
                return NetworkResult.Success(ParagraphRegenerateResponse(generateParagraphId = 0, generateArticleId = articleId.toIntOrNull() ?: 0))
            }
            is NetworkResult.ClientError, is NetworkResult.ServerError -> return result
        }
    }


    /**
     * 提交段落插入文字任务（type=3）。成功时记录已提交任务；返回数据缺失时走兜底路径，仍视为提交成功。
     */
    suspend fun submitInsertText(
        articleId: String,
        oldContent: String,
        offset: Int,
        paragraphIndex: Int?,
        extraRule: String?,
        styleTendency: Int,
        isRetry: Boolean,
        suppressListTop: Boolean = false
    ): NetworkResult<ParagraphRegenerateResponse> {
        // Inserts text at a character offset inside a paragraph and is tracked as op 3.
        val articleIdInt = articleId.toIntOrNull() ?: 0
        // The whole old paragraph is hashed, not just the insertion point.
        val oldContentHash = ContentHashUtil.paragraphHash(oldContent)
        val retryInt = if (isRetry) 1 else null
        val request = ParagraphInsertTextRequest(
            articleIdInt,
            oldContent,
            offset,
            paragraphIndex,
            oldContentHash,
            extraRule ?: "",
            styleTendency,
            retryInt
        )
        Log.d(
            "AppRepository",
            "submitInsertText: articleId=$articleId, offset=$offset"
        )

        // body code 判定：0 或 2xx 视为成功
        val codeCheck: (Int) -> Boolean = { bodyCode -> bodyCode == 0 || bodyCode in 200..299 }
        // Body code 0 or any value in 200..299 counts as success.
        val result: NetworkResult<ParagraphRegenerateResponse> = try {
            val response = RetrofitClient.apiService.insertText(request)
            if (codeCheck(response.code)) {
                (NetworkResult.Success(response.data) as NetworkResult<ParagraphRegenerateResponse>)
            } else {
                Log.w(
                    "RetrofitClient",
                    "safeApiCall codeCheck failed: code=${response.code}, message=${response.message}"
                )
                // Other body codes become ClientError.
                NetworkResult.ClientError(response.code, response.message)
            }
        } catch (e: HttpException) {
            val errorBody = e.response()?.errorBody()?.string()
            Log.e("RetrofitClient", "safeApiCall HttpException: code=${e.code()}, body=$errorBody", e)
            val message = RetrofitClient.parseErrorMessage(errorBody) ?: e.message() ?: "请求失败"
            // HTTP 4xx becomes ClientError, everything else ServerError.
            if (e.code() in 400..499) {
                NetworkResult.ClientError(e.code(), message)
            } else {
                NetworkResult.ServerError(e.code(), message, e)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("RetrofitClient", "safeApiCall Exception: ${e.javaClass.simpleName}: ${e.message}", e)
            NetworkResult.ServerError(-1, "网络异常，请稍后重试", e, true)
        }
        Log.d(
            "AppRepository",
            "submitInsertText: result class=${result::class.java.simpleName}, isSuccess=${result.isSuccess}"
        )
        return when (result) {
            is NetworkResult.Success -> {
                val data = result.data
                // A typed response is returned as is; anything else takes the fallback below.
                if (data is ParagraphRegenerateResponse) {
                    trackParagraphTaskSubmitted(articleId, 3, suppressListTop)
                    NetworkResult.Success(data)
                } else {
                    Log.w("AppRepository", "submitInsertText: 兜底路径，视为提交成功")
                    // The task is recorded on the fallback path too.
                    trackParagraphTaskSubmitted(articleId, 3, suppressListTop)
                    val fallbackId = articleId.toIntOrNull() ?: 0
                    NetworkResult.Success(
                        ParagraphRegenerateResponse(generateParagraphId = 0, generateArticleId = fallbackId)
                    )
                }
            }
            is NetworkResult.ClientError -> result
            is NetworkResult.ServerError -> result
        }
    }


    //
    // ========== Paragraph API ==========
    //

    /** 局部段落重写 */
    suspend fun submitRegenerateText(
        articleId: String,
        oldContent: String,
        offsetStart: Int,
        offsetEnd: Int,
        paragraphIndex: Int?,
        extraRule: String?,
        styleTendency: Int = 2,
        isRetry: Boolean = false,
        suppressListTop: Boolean = false
    ): NetworkResult<ParagraphRegenerateResponse> {
        // Rewrites the text between two offsets of a paragraph and is tracked as op 4.
        // styleTendency defaults to 2 here, where the other paragraph calls default to 1.
        val articleIdInt = articleId.toIntOrNull() ?: 0
        // The whole paragraph is hashed, not only the selected range.
        val oldParagraphHash = ContentHashUtil.paragraphHash(oldContent)

        // try is 1 for retries and null otherwise, never 0.
        val request = ParagraphRegenerateTextRequest(
            generateArticleId = articleIdInt,
            oldContent = oldContent,
            offsetStart = offsetStart,
            offsetEnd = offsetEnd,
            paragraphIndex = paragraphIndex,
            oldContentHash = oldParagraphHash,
            extraRule = extraRule ?: "",
            styleTendency = styleTendency,
            retryFlag = if (isRetry) 1 else null
        )

        Log.d(TAG, "submitRegenerateText: articleId=$articleId, range=[$offsetStart,$offsetEnd)")

        val result: NetworkResult<ParagraphRegenerateResponse> = try {
            val response = RetrofitClient.apiService.regenerateText(request)
            // acceptRegenerateTextCode accepts body code 0 or 200..299.
            if (!acceptRegenerateTextCode(response.code)) {
                Log.w("RetrofitClient", "safeApiCall codeCheck failed: code=${response.code}, message=${response.message}")
                NetworkResult.ClientError(response.code, response.message)
            } else {
                // 无 data 时保留 null，由下方兜底路径按提交成功处理
                (NetworkResult.Success(response.data) as NetworkResult<ParagraphRegenerateResponse>)
            }
        } catch (e: HttpException) {
            val errorBody = e.response()?.errorBody()?.string()
            Log.e("RetrofitClient", "safeApiCall HttpException: code=${e.code()}, body=$errorBody", e)
            val message = RetrofitClient.parseErrorMessage(errorBody) ?: e.message() ?: "请求失败"
            // 400 until 500 is the same range as 400..499 elsewhere.
            if (e.code() in 400 until 500) {
                NetworkResult.ClientError(e.code(), message)
            } else {
                NetworkResult.ServerError(e.code(), message, e)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("RetrofitClient", "safeApiCall Exception: ${e.javaClass.simpleName}: ${e.message}", e)
            NetworkResult.ServerError(-1, "网络异常，请稍后重试", e, true)
        }
        Log.d(TAG, "submitRegenerateText: result class=${result.javaClass.simpleName}, isSuccess=${result.isSuccess}")
        return when (result) {
            is NetworkResult.Success -> {
                val data = result.data
                if (data is ParagraphRegenerateResponse) {
                    // Op 4 marks this as a range rewrite for the shared tracking.
                    trackParagraphTaskSubmitted(articleId, 4, suppressListTop)
                    NetworkResult.Success(data)
                } else {
                    Log.w(TAG, "submitRegenerateText: 兜底路径，视为提交成功")
                    trackParagraphTaskSubmitted(articleId, 4, suppressListTop)
                    // 构造一个占位 Success
                    val fakeResponse = ParagraphRegenerateResponse(0, articleIdInt)
                    NetworkResult.Success(fakeResponse)
                }
            }
            is NetworkResult.ClientError, is NetworkResult.ServerError -> result
        }
    }


    // ==================== 段落修改候选相关 ====================

    /**
     * 获取段落待处理状态
     *
     * @param articleId 文章 ID
     * @return 成功时 data 为 ParagraphPendingResponse；返回的 data 为空时兜底为 has_pending=0
     */
    suspend fun fetchParagraphPending(articleId: String): NetworkResult<ParagraphPendingResponse> {
        // Reports whether a paragraph result is waiting. A non-numeric id is sent as 0.
        val gaId = articleId.toIntOrNull() ?: 0
        Log.d(TAG, "fetchParagraphPending: articleId=$articleId, gaId=$gaId")
        val result = RetrofitClient.safeApiCall {
            RetrofitClient.apiService.getParagraphPending(gaId)
        }
        return when (result) {
            is NetworkResult.Success -> {
                // A missing or mismatched payload counts as nothing pending, not as an error.
                val data = result.data as? ParagraphPendingResponse
                if (data != null) {
                    Log.d(TAG, "fetchParagraphPending: has_pending=${data.hasPending}, op_type=${data.opType}, done=${data.done}, offset='${data.offset}', old.len=${data.oldContent.length}, new.len=${data.newContent.length}")
                    NetworkResult.Success(data)
                } else {
                    Log.w(TAG, "fetchParagraphPending: data 为空，兜底 has_pending=0")
                    // A response built with only has_pending = 0.
                    NetworkResult.Success(ParagraphPendingResponse(0))
                }
            }
            is NetworkResult.ClientError, is NetworkResult.ServerError -> result
        }
    }

    /**
     * 确认某一段已编辑完成，成功后清除缓存中该文章的段落状态
     */
    suspend fun submitParagraphDone(articleId: String): NetworkResult<ContentChangeResult> {
        // Confirms the pending paragraph result. On success both paragraph task fields are cleared
        // in every cache, and the server message and time are returned.
        val gaId = articleId.toIntOrNull() ?: 0
        Log.d(TAG, "submitParagraphDone: articleId=$articleId, gaId=$gaId")
        // message 与 mtime 取自原始响应，与 code 校验结果无关
        var responseMessage = ""
        var mtime = 0L
        val result = RetrofitClient.safeApiCall {
            // The message and time are captured inside the block, before safeApiCall judges the
            // code, so they are available in the success branch.
            val response = RetrofitClient.apiService.confirmParagraphDone(gaId)
            responseMessage = response.message
            // A missing data or time gives 0.
            mtime = response.data?.mtimeMillis ?: 0L
            response
        }

        return when (result) {
            is NetworkResult.Success -> {
                Log.d(TAG, "submitParagraphDone: 成功, message=$responseMessage, mtime=$mtime")
                // Clearing both fields to null ends the task state set by
                // trackParagraphTaskSubmitted.
                updateGeneratedArticleParagraphInCache(articleId, null)
                updateGeneratedArticleParagraphOpInCache(articleId, null)
                NetworkResult.Success(
                    ContentChangeResult(
                        message = responseMessage,
                        modifiedAt = mtime
                    )
                )
            }
            is NetworkResult.ClientError, is NetworkResult.ServerError -> {
                // Error results carry no payload, so the cast only changes the type parameter.
                @Suppress("UNCHECKED_CAST")
                val resultAny: NetworkResult<ContentChangeResult> = result as NetworkResult<ContentChangeResult>
                resultAny
            }
        }
    }


    /**
     * 调用 discard 接口放弃段落，成功后清除该文章的段落任务状态。
     *
     * @param articleId 文章编号
     * @return NetworkResult 包含服务端 message 或错误信息
     */
    suspend fun submitParagraphDiscard(articleId: String): NetworkResult<String> {
        // Discards the pending paragraph result. Body code HttpStatusCode.Success or 2101 counts
        // as success.
        val gaId = articleId.toIntOrNull() ?: 0
        Log.d(TAG, "submitParagraphDiscard: articleId=$articleId, gaId=$gaId")

        var message = ""
        val result = RetrofitClient.safeApiCall(
            isSuccessCode = { code -> code == HttpStatusCode.Success || code == 2101 }
        ) {
            val response = RetrofitClient.apiService.discardParagraph(gaId)
            // Captured inside the block so the success branch can return the server message.
            message = response.message
            response
        }

        return when (result) {
            is NetworkResult.Success -> {
                Log.d(TAG, "submitParagraphDiscard: 成功, message=$message")

                // 放弃成功后清除该文章的段落任务状态
                updateGeneratedArticleParagraphInCache(articleId, paragraphDone = null)
                // Clears the op as well as paragraphDone, as in submitParagraphDone.
                updateGeneratedArticleParagraphOpInCache(articleId, paragraphOp = null)

                NetworkResult.Success(message)
            }
            is NetworkResult.ClientError -> result
            is NetworkResult.ServerError -> result
        }
    }

    /**
     * 删除段落：
     * 1. 调用接口 deleteParagraph 删除服务端段落
     * 2. 删除成功后，从缓存中移除该段落，并更新 modifiedAt
     * 3. 清理已不在文章中的段落历史，并同步当前版本
     *
     * @param articleId 当前内容所属文章编号
     * @param content 要从文章内容中移除的段落
     * @param paragraphIndex 段落在文章中的索引（从 0 开始），用于精确删除和接口调用。null 表示不传。
     * @return NetworkResult 包含服务端返回的 message 与 mtime（用于更新版本列表 modifiedAt）
     */
    suspend fun deleteParagraph(
        articleId: String,
        content: String,
        paragraphIndex: Int? = null
    ): NetworkResult<ContentChangeResult> {
        // Deletes one paragraph on the server, then removes the same paragraph from every cached
        // copy. It then prunes paragraph history for paragraphs no longer present and resyncs the
        // current version.
        val gaId = articleId.toIntOrNull() ?: 0
        Log.d(TAG, "deleteParagraph: articleId=$articleId, gaId=$gaId, paragraphIndex=$paragraphIndex")

        var message = ""
        var mtime = 0L
        // paragraphIndex is sent as given; null means no index is sent.
        val request = ParagraphDeleteRequest(
            content = content,
            paragraphIndex = paragraphIndex
        )

        // Body code 0 or HttpStatusCode.Success counts as success.
        val result = RetrofitClient.safeApiCall(
            isSuccessCode = { code -> code == 0 || code == HttpStatusCode.Success }
        ) {
            val response = RetrofitClient.apiService.deleteParagraph(gaId, request)
            message = response.message
            // Missing data gives an mtime of 0, and the cache update later uses the current time
            // instead.
            mtime = response.data?.mtimeMillis ?: 0L
            response
        }

        return when (result) {
            is NetworkResult.Success -> {
                Log.d(TAG, "deleteParagraph: 成功, message=$message, mtime=$mtime")
                // 仅从缓存中移除该段落
                updateArticleContentAfterParagraphDelete(articleId, content, paragraphIndex, mtime)

                // Reads back the updated content; when no cache holds the article, pruning is
                // skipped.
                val contentAfterDelete = getGeneratedArticleById(articleId)?.content
                if (contentAfterDelete != null) {
                    // 仅保留仍存在于文章中的段落的历史记录
                    val activeHashes = ParagraphSplitter.split(contentAfterDelete)
                        .mapNotNull { span ->
                            ContentHashUtil.paragraphHash(span.rawText(contentAfterDelete))
                                .takeIf { it.isNotEmpty() }
                        }
                        .toSet()
                    // History entries whose paragraph hash is not in activeHashes are dropped;
                    // empty hashes are excluded above.
                    ParagraphHistoryRepository.pruneOrphans(articleId, activeHashes)
                }

                // Marks this article as the latest version and refreshes its recent list entry.
                syncCurrentVersionInCaches(articleId)

                // Returns the server message and mtime, which may be 0.
                NetworkResult.Success(ContentChangeResult(message, mtime))
            }
            is NetworkResult.ClientError -> result
            is NetworkResult.ServerError -> result
        }
    }

    /**
     * 从缓存中移除段落。
     *
     * @param articleId 文章 id
     * @param paragraphHtml 要移除的段落内容
     * @param paragraphIndex 段落索引（从 0 开始）
     * @param modifiedAt 服务端返回的修改时间（毫秒），不大于 0 时使用当前时间
     */
    private fun updateArticleContentAfterParagraphDelete(
        articleId: String,
        paragraphHtml: String,
        paragraphIndex: Int?,
        modifiedAt: Long
    ) {
        // The paragraph is trimmed so it compares equal to the trimmed, normalised paragraph texts
        // in removeOneParagraph.
        val trimmedHtml = ParagraphSplitter.trimParagraph(paragraphHtml)
        // An mtime of 0 or less from the server falls back to the current time.
        val effectiveTimestamp = modifiedAt.takeIf { it > 0 } ?: System.currentTimeMillis()

        // Each cached copy is edited from its own content, so copies that differ are each edited
        // on their own.
        updateArticleStateInAllCaches(articleId) { existing ->
            existing.copy(
                content = removeOneParagraph(existing.content, trimmedHtml, paragraphIndex),
                mtime = effectiveTimestamp
            )
        }

        Log.d(TAG, "updateArticleContentAfterParagraphDelete: articleId=$articleId, paragraphIndex=$paragraphIndex, 已从缓存中移除该段落")
    }


    /**
     * Removes one paragraph and its separating whitespace. The given index is used when its text
     * matches; otherwise the first paragraph with equal text is removed. Example: three
     * paragraphs, index 1 matching → the text from paragraph 1's rawStart to paragraph 2's
     * rawStart is cut.
     */
    private fun removeOneParagraph(
        content: String,
        paragraphText: String,
        paragraphIndex: Int?
    ): String {
        // Empty text cannot match, so the content is returned unchanged.
        if (paragraphText.isEmpty()) return content
        val paragraphs = ParagraphSplitter.split(content)
        // Example: index 5 on three paragraphs, or an index whose text differs, falls back to the
        // first paragraph whose text matches.
        val targetIndex = paragraphIndex
            ?.takeIf { it in paragraphs.indices }
            ?.takeIf { ParagraphSplitter.normalizeNewlines(paragraphs[it].text(content)) == paragraphText }
            ?: paragraphs.indexOfFirst { ParagraphSplitter.normalizeNewlines(it.text(content)) == paragraphText }
        // No match leaves the content unchanged.
        if (targetIndex < 0) return content

        val removalStart: Int
        val removalEnd: Int
        // A paragraph that is not last is cut together with the separator after it.
        if (targetIndex < paragraphs.lastIndex) {
            removalStart = paragraphs[targetIndex].rawStart
            removalEnd = paragraphs[targetIndex + 1].rawStart
        } else {
            // The last paragraph is cut together with the separator before it; a single paragraph
            // is cut from index 0.
            removalStart = if (targetIndex > 0) paragraphs[targetIndex - 1].rawEnd else 0
            removalEnd = paragraphs[targetIndex].rawEnd
        }
        // removeRange takes start inclusive and end exclusive.
        val updated = content.removeRange(removalStart, removalEnd)
        // Content that is only whitespace after the cut becomes "".
        return if (updated.isBlank()) "" else updated
    }

    /**
     * 更新文章正文，并根据服务端返回的 `mtime` 乐观更新本地 recent/cache 中的状态。
     *
     * @param articleId generated_article_id
     * @return [NetworkResult.Success] 包含 message/mtime，[NetworkResult.ClientError]/[NetworkResult.ServerError] 包含错误原因。
     * @throws CancellationException 协程被取消时直接重新抛出，不转换为错误结果
     */
    suspend fun updateArticleContent(
        articleId: String,
        content: String
    ): NetworkResult<ContentChangeResult> {
        // Replaces the whole article text on the server. On success it writes the text into every
        // cache and resyncs the current version. A non-numeric id is sent as 0.
        val gaId = articleId.toIntOrNull() ?: 0
        Log.d("AppRepository", "updateArticleContent: articleId=$articleId, gaId=$gaId")
        var serverMessage = ""
        var serverMtime = 0L
        val request = UpdateArticleContentRequest(content)
        val codeCheck: (Int) -> Boolean = { it == HttpStatusCode.Success }
        val response: NetworkResult<ArticleContentChangeResponse> = try {
            // The request is made directly, with the error mapping inline.
            val apiResponse = RetrofitClient.apiService.updateArticleContent(gaId, request)
            serverMessage = apiResponse.message
            // The message and time are captured before the code check, so the success branch can
            // use them.
            serverMtime = apiResponse.data?.mtimeMillis ?: 0L
            // Only HttpStatusCode.Success counts as success.
            if (codeCheck(apiResponse.code)) {
                (NetworkResult.Success(apiResponse.data) as NetworkResult<ArticleContentChangeResponse>)
            } else {
                Log.w("RetrofitClient", "safeApiCall codeCheck failed: code=${apiResponse.code}, message=${apiResponse.message}")
                NetworkResult.ClientError(apiResponse.code, apiResponse.message)
            }
        } catch (e: HttpException) {
            val errorBody = e.response()?.errorBody()?.string()
            Log.e("RetrofitClient", "safeApiCall HttpException: code=${e.code()}, body=$errorBody", e)
            val errorMessage = RetrofitClient.parseErrorMessage(errorBody) ?: e.message() ?: "请求失败"
            // HTTP 4xx becomes ClientError, everything else ServerError.
            if (e.code() in 400..499) {
                NetworkResult.ClientError(e.code(), errorMessage)
            } else {
                NetworkResult.ServerError(e.code(), errorMessage, e)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("RetrofitClient", "safeApiCall Exception: ${e.javaClass.simpleName}: ${e.message}", e)
            NetworkResult.ServerError(-1, "网络异常，请稍后重试", e, true)
        }
        return when (response) {
            is NetworkResult.Success -> {
                Log.d("AppRepository", "updateArticleContent: 成功, message=$serverMessage, mtime=$serverMtime")
                // Writes the text the caller sent, not text from the server.
                updateArticleContentInCache(articleId, content, serverMtime)
                // 同步版本缓存中 is_current 标记
                syncCurrentVersionInCaches(articleId)
                // A blank server message is replaced with a fixed default message.
                NetworkResult.Success(
                    ContentChangeResult(
                        message = serverMessage.ifBlank { "内容已更新" },
                        modifiedAt = serverMtime
                    )
                )
            }
            is NetworkResult.ClientError -> response
            is NetworkResult.ServerError -> response
        }
    }

    /**
     * Writes new content and mtime into every cached copy. An mtime of 0 or less uses the current
     * time.
     */
    fun updateArticleContentInCache(articleId: String, newContent: String, modifiedAt: Long = 0L) {
        val effectiveMtime = if (modifiedAt > 0L) modifiedAt else System.currentTimeMillis()
        updateArticleStateInAllCaches(articleId) {
            it.copy(
                content = newContent,
                mtime = effectiveMtime
            )
        }
        Log.d("AppRepository", "updateArticleContentInCache: articleId=$articleId, mtime=$effectiveMtime, 缓存已更新")
    }

    /**
     * Marks the given article as the latest version of its style and points the style's recent
     * list entry at it, so the list shows the version just edited.
     */
    private fun syncCurrentVersionInCaches(articleId: String) {
        val cachedArticle = getGeneratedArticleById(articleId) ?: return
        // The style id comes from the cached article, or from the recent entry with this id, or 0.
        val styleId = cachedArticle.generateArticleStyleId?.takeIf { it > 0 }
            ?: _recentArticles.firstOrNull { it.id == articleId }?.generateArticleStyleId
            ?: 0
        // A non-numeric id stops here, because the version cache uses numeric ids.
        val gaId = cachedArticle.id.toIntOrNull() ?: return
        // Without a style there is no version group to update.
        if (styleId <= 0) return

        // The versions list is rewritten only if it contains this article. Afterwards exactly that
        // version has isLatest = 1.
        _articleVersionsCache[styleId]
            ?.takeIf { versions -> versions.any { it.id == gaId } }
            ?.let { versions ->
                _articleVersionsCache[styleId] = versions.map {
                    // Example: versions [10, 11, 12] syncing 11 → isLatest 0, 1, 0.
                    it.copy(isLatest = if (it.id == gaId) 1 else 0)
                }
            }

        // The first recent entry of the style is taken to be the style's row.
        val recentIndex = _recentArticles.indexOfFirst { it.generateArticleStyleId == styleId }
        if (recentIndex >= 0) {
            val recentItem = _recentArticles[recentIndex]
            // The row takes this article's id and, when not blank or zero, its title, createdAt
            // and versionCount. mtime is set to now and content is cleared as in other list
            // copies.
            _recentArticles[recentIndex] = recentItem.copy(
                id = cachedArticle.id,
                content = "",
                title = cachedArticle.title.ifBlank { recentItem.title },
                createdAt = cachedArticle.createdAt?.takeIf { it != 0L } ?: recentItem.createdAt,
                mtime = System.currentTimeMillis(),
                versionCount = (cachedArticle.versionCount?.takeIf { it > 0 }) ?: recentItem.versionCount
            )
            // Raised only when a recent row was rewritten.
            notifyCurrentVersionChanged()
        }

        Log.d("AppRepository", "syncCurrentVersionInCaches: articleId=$articleId, styleId=$styleId, recentIdx=$recentIndex")
    }


    // ============================================================================
    // 文章拓展接口逻辑
    // ============================================================================

    suspend fun updateGeneratedArticleTitle(
        articleId: String,
        newTitle: String
    ): NetworkResult<UpdateArticleTitleResponse> {
        // Renames an article. A blank title returned by the server keeps the title the caller
        // sent.
        val gaId = articleId.toIntOrNull() ?: 0
        Log.d(TAG, "updateGeneratedArticleTitle: articleId=$articleId, gaId=$gaId")
        val request = UpdateArticleTitleRequest(title = newTitle)
        // Uses safeApiCall with its default success test.
        val result = RetrofitClient.safeApiCall { RetrofitClient.apiService.updateArticleTitle(gaId, request) }
        if (result is NetworkResult.Success) {
            // 后端返回空标题时沿用本地提交的标题
            val updated = result.data.title.ifBlank { newTitle }
            // Every cached copy gets the title.
            updateArticleStateInAllCaches(articleId) { it.copy(title = updated) }
            // The history lookup uses the article's cached style id.
            syncRecentlyBrowsedTitleForArticleGroup(articleId, updated)
            Log.d(TAG, "updateGeneratedArticleTitle: 成功, title=${result.data.title}")
        }
        return result
    }

    /**
     * 提交生成标题任务
     */
    suspend fun submitTitleRecommend(articleId: String): NetworkResult<TitleRecommendResponse> {
        // Starts a title suggestion task and records it as a pending type 3 task.
        val gaId = articleId.toIntOrNull() ?: 0
        Log.d(TAG, "submitTitleRecommend: articleId=$articleId, gaId=$gaId")
        val request = TitleRecommendRequest(generateArticleId = gaId)
        val result = RetrofitClient.safeApiCall { RetrofitClient.apiService.recommendTitle(request) }
        return when (result) {
            is NetworkResult.Success -> {
                val data = result.data as? TitleRecommendResponse
                // Both branches record the task; only the returned body differs.
                when {
                    data != null -> {
                        trackTitleTaskSubmitted(articleId)
                        NetworkResult.Success(data)
                    }
                    // 兜底：data 解析失败，视为提交成功
                    else -> {
                        Log.w(TAG, "submitTitleRecommend: 兜底路径，视为提交成功")
                        trackTitleTaskSubmitted(articleId)
                        // This response is built locally: generateArticleId is the parsed gaId (0 for
                        // a non-numeric id).
                        NetworkResult.Success(TitleRecommendResponse(
                            generateTitleId = 0,
                            generateArticleId = gaId
                        ))
                    }
                }
            }
            is NetworkResult.ClientError -> {
                // HTTP 409 特殊处理：已存在批次
                if (result.code == 409) {
                    // A 409 still records the task locally, and the ClientError is returned.
                    Log.w(TAG, "submitTitleRecommend: 409 已存在批次，补建轮询记录")
                    trackTitleTaskSubmitted(articleId)
                }
                result
            }
            is NetworkResult.ServerError -> result
        }
    }


    // =========================================================================
    // 标题产品功能 (title)：标题任务提交与待采纳 + 采纳操作
    // =========================================================================

    /**
     * 提交标题任务后的统一跟踪：将缓存中的 titleDone 置 0，清理并重新写入任务类型 3 的
     * `PendingTask` 记录（targetId 为文章 ID），最后通知各监听端刷新额度。
     */
    private suspend fun trackTitleTaskSubmitted(articleId: String) {
        // titleDone = 0 marks the title task as running; adopting or discarding clears it to null.
        updateGeneratedArticleTitleDoneInCache(articleId, 0)
        // 防止同一文章重新生成时累积多条类型 3 的 PendingTask 记录。
        // 使用 try-catch 容错：DB 操作失败不影响后续 insertTask 和 quota 刷新。
        try {
            // Removes the older type 3 record first so one article keeps one record.
            PendingTaskRepository.deleteByTaskTypeAndTargetId(3, articleId)
        } catch (e: Exception) {
            Log.e(TAG, "trackTitleTaskSubmitted: 清理旧 pending 记录失败", e)
        }
        // 以文章 ID 为 targetId，任务文章 ID 置空
        try {
            // Type 3 record with an empty title.
            val insertResult = PendingTaskRepository.insertTask(3, articleId, "")
            Log.d(TAG, "trackTitleTaskSubmitted: insertTask result=$insertResult targetId=$articleId")
        } catch (e: Exception) {
            Log.e(TAG, "trackTitleTaskSubmitted: insertTask 失败", e)
        }
        // Title tasks change quota but do not raise the submit counter.
        notifyQuotaChanged()
    }

    /** 获取某篇文章的全部待采纳标题。 */
    suspend fun fetchPendingTitles(articleId: String): NetworkResult<TitlePendingResponse> {
        // Loads the title suggestions waiting for the article. A non-numeric id is sent as 0.
        val gaId = articleId.toIntOrNull() ?: 0
        Log.d("AppRepository", "fetchPendingTitles: articleId=$articleId, gaId=$gaId")
        val result = RetrofitClient.safeApiCall { RetrofitClient.apiService.getPendingTitles(gaId) }
        if (result is NetworkResult.Success) {
            val data = result.data as? TitlePendingResponse
            return if (data != null) {
                Log.d("AppRepository", "fetchPendingTitles: has_pending=${data.hasPending}, count=${data.titles.size}")
                NetworkResult.Success(data)
            } else {
                Log.w("AppRepository", "fetchPendingTitles: data 为空，兜底 has_pending=0")
                // No payload counts as nothing pending.
                NetworkResult.Success(TitlePendingResponse(0))
            }
        }
        return result
    }

    /** 采纳推荐标题：成功后同步本地缓存并清理 pending 记录，返回后端消息文案。 */
    suspend fun adoptRecommendedTitle(articleId: String, title: String): NetworkResult<String> {
        // Adopts a suggested title on the server, applies it to every cache and clears the title
        // task.
        val gaId = articleId.toIntOrNull() ?: 0
        Log.d("AppRepository", "adoptRecommendedTitle: articleId=$articleId, gaId=$gaId")
        // message 提升到外层，使 Success 分支中也可访问后端返回的文案
        var message = ""
        val result = RetrofitClient.safeApiCall {
            val response = RetrofitClient.apiService.adoptTitle(TitleAdoptRequest(gaId, title))
            // 始终设置 message（无论 code 是否有效）
            message = response.message
            // codeCheck 由 safeApiCall 外层统一处理，这里只需返回 response
            response
        }
        // Local changes happen only on success.
        if (result is NetworkResult.Success<*>) {
            Log.d("AppRepository", "adoptRecommendedTitle: 成功, message=$message")
            // 优先使用后端返回的 title，data 或 title 为空时回退用户选中的 title
            val responseBody = result.data as? TitleAdoptResponse

            // The server title is preferred; a null or blank one falls back to the chosen title.
            val normalizedTitle = responseBody?.title?.takeIf { it.isNotBlank() } ?: title

            // Sets the title and clears titleDone in every copy.
            updateArticleStateInAllCaches(articleId) { article -> adoptRecommendedTitleApply(normalizedTitle, article) }
            // 标题采纳后同步更新最近浏览记录中该文章组的标题
            syncRecentlyBrowsedTitleForArticleGroup(articleId, normalizedTitle)
            // 清理已采纳的 pending 记录（type=3）
            try {
                // The adopted suggestion's pending record is no longer needed.
                PendingTaskRepository.deleteByTaskTypeAndTargetId(3, articleId)
            } catch (e: Exception) {
                Log.e(TAG, "adoptRecommendedTitle: 删除 pending 记录失败", e)
            }
        }
        return when (result) {
            is NetworkResult.Success<*> -> {
                // A blank server message is replaced with a fixed default message.
                val displayMsg = if (message.isBlank()) "标题已更新" else message
                NetworkResult.Success(displayMsg)
            }
            is NetworkResult.ClientError -> result
            is NetworkResult.ServerError -> result
        }
    }


    /**
     * Discards the suggestions on the server, then clears titleDone and the type 3 record.
     */
    suspend fun discardRecommendedTitle(articleId: String): NetworkResult<Unit> {
        val gaId = articleId.toIntOrNull() ?: 0
        Log.d("AppRepository", "discardRecommendedTitle: articleId=$articleId, gaId=$gaId")
        val result = RetrofitClient.safeApiCall { RetrofitClient.apiService.discardTitle(gaId) }
        when (result) {
            is NetworkResult.Success -> {
                Log.d("AppRepository", "discardRecommendedTitle: 成功")
                // null ends the running title task state.
                updateGeneratedArticleTitleDoneInCache(articleId, null)
                try {
                    // 3：放弃推荐标题的待处理任务类型
                    PendingTaskRepository.deleteByTaskTypeAndTargetId(3, articleId)
                } catch (e: Exception) {
                    Log.e("AppRepo", "discardRecommendedTitle: 删除 pending 记录失败", e)
                }
            }
            is NetworkResult.ClientError, is NetworkResult.ServerError -> {}
        }
        return result
    }

    /** 采纳推荐标题时写入缓存的文章副本 */
    private fun adoptRecommendedTitleApply(title: String, article: GeneratedArticle): GeneratedArticle {
        // Clears titleDone together with the title change, so the article no longer shows a
        // pending title task.
        return article.copy(title = title, titleDone = null)
    }

    /**
     * These helpers each return true only for body code 0; acceptRegenerateTextCode is the one
     * shown calling such a helper.
     */
    private fun submitInsertParagraphIsZero(code: Int): Boolean {
        return code == 0
    }

    private fun submitInsertTextIsZero(code: Int): Boolean {
        return code == 0
    }

    private fun submitParagraphDoneIsZero(code: Int): Boolean {
        return code == 0
    }

    private fun fetchArticleFromUrlIsZero(code: Int): Boolean {
        return code == 0
    }

    private fun submitParagraphDiscardIsZero(code: Int): Boolean {
        return code == 0
    }

    private fun diagnoseArticleIsZero(code: Int): Boolean {
        return code == 0
    }

    private fun submitGenerateArticleIsZero(code: Int): Boolean {
        return code == 0
    }

    private fun submitRegenerateParagraphIsZero(code: Int): Boolean {
        return code == 0
    }

    private fun deleteParagraphIsZero(code: Int): Boolean {
        return code == 0
    }

    private fun updateArticleContentIsZero(code: Int): Boolean {
        return code == 0
    }

    private fun fetchArticleVersionsIsZero(code: Int): Boolean {
        return code == 0
    }

    private fun submitDraftArticleIsZero(code: Int): Boolean {
        return code == 0
    }

    private fun submitRegenerateArticleIsZero(code: Int): Boolean {
        return code == 0
    }

    private fun updateArticlePointsIsZero(code: Int): Boolean {
        return code == 0
    }

    /**
     * Called by acceptRegenerateTextCode as the body-code-0 half of its test.
     */
    private fun submitRegenerateTextIsZero(code: Int): Boolean {
        return code == 0
    }

    /** Like insert-text: body code 0 or 2xx counts as success. */
    private fun acceptRegenerateTextCode(code: Int): Boolean {
        // Example: 0 and 204 pass, while 1 and 300 fail.
        return submitRegenerateTextIsZero(code) || code in 200..299
    }

    /** 当前用户切换版本号 */
    fun getUserSwitchTick(): Int = _userSwitchTick.value
    /**
     * Lets an observer of the switch tick tell a silent recovery from a user switch.
     */
    fun isSilentRecoverySwitch(): Boolean = silentRecoverySwitch

    /**
     * 通知用户已切换，递增 tick。
     * @param silentRecovery 是否为静默恢复流程触发
     */
    fun notifyUserSwitched(silentRecovery: Boolean = false) {
        // The flag is set before the tick, so an observer reacting to the tick reads the matching
        // flag.
        silentRecoverySwitch = silentRecovery
        // Counts up from 0 and is never reset in this object.
        _userSwitchTick.value++
        Log.d("AppRepository", "notifyUserSwitched: tick=${_userSwitchTick.value}, silentRecovery=$silentRecovery")
    }

    /**
     * 清空通知/反馈/已读通知ID的数据库数据。
     */
    suspend fun clearNoticeFeedbackDb() {
        // Clears the three Room tables one by one, after waiting for initDatabase. The in-memory
        // lists are cleared separately by clearAllUserCaches.
        val db = requireDatabase()
        db.noticeDao().deleteAll()
        db.feedbackDao().deleteAll()
        db.readNoticeIdDao().deleteAll()
    }

    /**
     * 清空全部用户业务内存缓存。
     * _generationSubmitCount / _generationDeletionTick 也在此清零。
     */
    fun clearAllUserCaches() {
        // 文风
        _styleProfiles.clear()
        // 样本
        _sampleEssays.clear()
        // 文章列表
        _recentArticles.clear()
        // Every article cache is cleared, including both LRU maps.
        _generatedArticleDetailCache.clear()
        _articleDetailVersionCache.clear()
        _generatedArticlesByAIdMap.clear()
        _generatedArticlesByPIdMap.clear()
        // Version lists of every style are dropped.
        _articleVersionsCache.clear()
        // 去标签集合
        dismissedLabelIds.clear()
        // Dismissed labels reset, so labels can show again for the next user.
        dismissedParagraphLabelIds.clear()
        // 通知/反馈/已读ID
        _cachedNotices.clear()
        _cachedFeedback.clear()
        // Memory only; Room is cleared by clearNoticeFeedbackDb.
        _readNoticeIds = emptySet()
        // 系统配置
        cachedSystemProfile = null
        // Back to -1.0, meaning no usage value is known.
        _cachedUsagePercent.value = -1.0
        // 文章列表过滤条件
        currentRecentFreeFilter = "all"
        currentRecentProfileFilter = null
        // 计数/tick 归零，配额 tick 递增以触发刷新
        _generationSubmitCount.value = 0
        _taskCompletionTick.value = 0
        _generationDeletionTick.value = 0
        _profileChangeTick.value = 0
        // The quota tick is incremented rather than zeroed, and lastQuotaFetchTick becomes -1
        // below, so shouldFetchQuota returns true for the next check.
        _quotaChangeTick.value++
        lastQuotaFetchTick = -1
        // The auth tick, the user-switch tick, the quota status, the profile colours and the Room
        // tables are not reset here.
        Log.d("AppRepository", "clearAllUserCaches: 全部用户业务缓存已清空")
    }
    /**
     * Returns true only for body code 0.
     */
    private fun fetchSystemProfileIsZero(code: Int): Boolean {
        return code == 0
    }

    /**
     * Returns true only for body code 0.
     */
    private fun importArticleIsZero(code: Int): Boolean {
        return code == 0
    }

    /**
     * Returns true only for body code 0.
     */
    private fun extractImportArticlePointsIsZero(code: Int): Boolean {
        return code == 0
    }

    /**
     * Returns true only for body code 0.
     */
    private fun fetchParagraphPendingIsZero(code: Int): Boolean {
        return code == 0
    }

}
