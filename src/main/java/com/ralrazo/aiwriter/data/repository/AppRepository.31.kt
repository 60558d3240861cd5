package com.ralrazo.aiwriter.data.repository

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.ralrazo.aiwriter.data.model.FeedbackMessage
import com.ralrazo.aiwriter.data.model.GeneratedArticle
import com.ralrazo.aiwriter.data.model.Notice
import com.ralrazo.aiwriter.data.model.SampleEssay
import com.ralrazo.aiwriter.data.model.StyleProfile
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.network.RetrofitClient
import com.ralrazo.aiwriter.data.network.dto.ArticleVersionResponse
import com.ralrazo.aiwriter.data.network.dto.SystemProfileResponse

/**
 * Process-wide singleton holding in-memory caches and change ticks; clearAllUserCaches resets all
 * of them, so a new cache field must also be cleared there.
 */
object AppRepository {

    // ==================== 内存缓存 ====================

    private val _styleProfiles = mutableListOf<StyleProfile>()
    private val _sampleEssays = mutableListOf<SampleEssay>()
    private val _recentArticles = mutableListOf<GeneratedArticle>()
    /** 文章详情单缓存（key -> GeneratedArticle） */
    private val _generatedArticleDetailCache = mutableMapOf<String, GeneratedArticle>()
    /** 文章详情版本缓存（articleId -> versions） */
    private val _articleDetailVersionCache = mutableMapOf<Int, List<GeneratedArticle>>()

    suspend fun discardRecommendedTitle(articleId: String): NetworkResult<Unit> {
        // A non-numeric articleId becomes 0 and is still sent to the server; the original string
        // is what the cache and pending-task cleanup use.
        val gaId = articleId.toIntOrNull() ?: 0
        Log.d("AppRepository", "discardRecommendedTitle: articleId=$articleId, gaId=$gaId")
        val result = RetrofitClient.safeApiCall { RetrofitClient.apiService.discardTitle(gaId) }
        when (result) {
            is NetworkResult.Success -> {
                Log.d("AppRepository", "discardRecommendedTitle: 成功")
                // The cache is touched only after server success, so a failed call leaves the
                // local title state unchanged.
                updateGeneratedArticleTitleDoneInCache(articleId, null)
                // Failure to delete the pending record is only logged; the caller still gets
                // Success because the server already applied the discard.
                try {
                    // 3：放弃推荐标题的待处理任务类型
                    PendingTaskRepository.deleteByTaskTypeAndTargetId(3, articleId)
                } catch (e: Exception) {
                    Log.e("AppRepo", "discardRecommendedTitle: 删除 pending 记录失败", e)
                }
            }
            is NetworkResult.ClientError, is NetworkResult.ServerError -> {}
        }
        // Error results are passed through unchanged and no local state is modified for them.
        return result
    }

    // ==================== 任务完成通知 ====================

    private val _generationSubmitCount: MutableState<Int> = mutableStateOf(0)
    private val _taskCompletionTick: MutableState<Int> = mutableStateOf(0)
    private val _generationDeletionTick: MutableState<Int> = mutableStateOf(0)

    private val _profileChangeTick: MutableState<Int> = mutableStateOf(0)

    private var lastQuotaFetchTick: Int = 0
    /**
     * -1.0 marks "no usage value yet"; clearAllUserCaches restores it on user switch.
     */
    private val _cachedUsagePercent: MutableState<Double> = mutableStateOf(-1.0)

    private val dismissedLabelIds: MutableSet<String> = mutableSetOf()
    private val dismissedParagraphLabelIds: MutableSet<String> = mutableSetOf()

    private val _articleVersionsCache: MutableMap<Int, MutableList<ArticleVersionResponse>> = mutableMapOf()

    /** 采纳推荐标题时写入缓存的文章副本 */
    private fun adoptRecommendedTitleApply(title: String, article: GeneratedArticle): GeneratedArticle {
        // Sets the title and clears titleDone in the same way as the discard path does.
        return article.copy(title = title, titleDone = null)
    }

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

    private fun submitRegenerateTextIsZero(code: Int): Boolean {
        return code == 0
    }

    private val _cachedNotices: MutableList<Notice> = mutableListOf()
    /**
     * Replaced as a whole set, never mutated in place, so readers of the volatile reference see a
     * complete snapshot.
     */
    @Volatile private var _readNoticeIds: Set<Int> = emptySet()
    private val _cachedFeedback: MutableList<FeedbackMessage> = mutableListOf()

    /** 配额变动版本号 */
    private val _quotaChangeTick: MutableState<Int> = mutableStateOf(0)

    private var currentRecentFreeFilter: String = "all"
    private var currentRecentProfileFilter: Int? = null

    // ====== 用户切换检测 ======
    private val _userSwitchTick: MutableState<Int> = mutableStateOf(0)

    /** 当前用户切换版本号 */
    fun getUserSwitchTick(): Int = _userSwitchTick.value

    /** 标记当前 user-switch tick 是否由静默恢复流程触发 */
    @Volatile private var silentRecoverySwitch: Boolean = false
    fun isSilentRecoverySwitch(): Boolean = silentRecoverySwitch

    /**
     * 通知用户已切换，递增 tick。
     * @param silentRecovery 是否为静默恢复流程触发
     */
    fun notifyUserSwitched(silentRecovery: Boolean = false) {
        // The flag is written before the tick is incremented, so an observer reacting to the new
        // tick reads the flag for this switch.
        silentRecoverySwitch = silentRecovery
        _userSwitchTick.value++
        Log.d("AppRepository", "notifyUserSwitched: tick=${_userSwitchTick.value}, silentRecovery=$silentRecovery")
    }

    /**
     * 清空通知/反馈/已读通知ID的数据库数据。
     */
    suspend fun clearNoticeFeedbackDb() {
        // The three deletes run in order with no rollback, so if a later one throws, the earlier
        // tables stay cleared.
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
        _generatedArticleDetailCache.clear()
        _articleDetailVersionCache.clear()
        _generatedArticlesByAIdMap.clear()
        _generatedArticlesByPIdMap.clear()
        _articleVersionsCache.clear()
        // 去标签集合
        dismissedLabelIds.clear()
        dismissedParagraphLabelIds.clear()
        // 通知/反馈/已读ID
        _cachedNotices.clear()
        _cachedFeedback.clear()
        // Assigns a new empty set instead of clearing, in line with the whole-set replacement
        // rule.
        _readNoticeIds = emptySet()
        // 系统配置
        cachedSystemProfile = null
        _cachedUsagePercent.value = -1.0
        // 文章列表过滤条件
        currentRecentFreeFilter = "all"
        currentRecentProfileFilter = null
        // 计数/tick 归零，配额 tick 递增以触发刷新
        _generationSubmitCount.value = 0
        _taskCompletionTick.value = 0
        _generationDeletionTick.value = 0
        _profileChangeTick.value = 0
        // The quota tick is incremented, not zeroed, so observers see a change. lastQuotaFetchTick
        // is set to -1, which no tick value ever equals because ticks start at 0 and only grow, so
        // the next check always refetches.
        _quotaChangeTick.value++
        lastQuotaFetchTick = -1
        Log.d("AppRepository", "clearAllUserCaches: 全部用户业务缓存已清空")
    }

    @Volatile private var cachedSystemProfile: SystemProfileResponse? = null
    private fun fetchSystemProfileIsZero(code: Int): Boolean {
        return code == 0
    }

    private fun importArticleIsZero(code: Int): Boolean {
        return code == 0
    }

    private fun extractImportArticlePointsIsZero(code: Int): Boolean {
        return code == 0
    }

    private fun fetchParagraphPendingIsZero(code: Int): Boolean {
        return code == 0
    }

}
