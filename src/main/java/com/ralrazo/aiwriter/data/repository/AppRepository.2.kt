package com.ralrazo.aiwriter.data.repository

import android.util.Log
import com.ralrazo.aiwriter.data.local.entity.toEntity
import com.ralrazo.aiwriter.data.model.FeedbackMessage
import com.ralrazo.aiwriter.data.model.Notice
import com.ralrazo.aiwriter.data.model.SampleEssay
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.network.dto.SystemProfileResponse

object AppRepository {

    private val _sampleEssays = mutableListOf<SampleEssay>()
    private val _cachedNotices = mutableListOf<Notice>()
    private val _cachedFeedback = mutableListOf<FeedbackMessage>()

    /** 合并新拉取的公告到全局缓存（新公告置于列表头部），并写入 Room。 */
    suspend fun mergeNewNotices(newNotices: List<Notice>) {
        // Ids are matched only against the cache, so a repeated id inside one batch is not
        // collapsed.
        val existingIds = _cachedNotices.map { it.id }.toSet()
        val trulyNew = newNotices.filter { it.id !in existingIds }
        if (trulyNew.isEmpty()) return
        // Fresh notices go to the head in the order received, so the cache stays newest-first.
        // Memory is updated before the Room write.
        _cachedNotices.addAll(0, trulyNew)
        requireDatabase().noticeDao().insertAll(trulyNew.map { it.toEntity() })
    }

    // ──────────────────────────── 意见反馈 ────────────────────────────

    fun getCachedFeedback(): List<FeedbackMessage> = _cachedFeedback.toList()

    /** 用给定消息替换内存中的反馈列表。 */
    fun initFeedbackCache(messages: List<FeedbackMessage>) {
        // Replaces rather than merges, and touches memory only, not Room.
        _cachedFeedback.clear()
        _cachedFeedback.addAll(messages)
    }

    /** 合并新拉取的消息到缓存和 Room。 */
    suspend fun mergeNewFeedback(newMessages: List<FeedbackMessage>) {
        val existingIds = _cachedFeedback.map { it.id }.toSet()
        val trulyNew = newMessages.filter { it.id !in existingIds }
        if (trulyNew.isEmpty()) return
        // Unlike notices, feedback is appended to the tail, keeping oldest-first order.
        _cachedFeedback.addAll(trulyNew)
        requireDatabase().feedbackDao().insertAll(trulyNew.map { it.toEntity() })
    }

    /** 删除指定 userId 的所有消息。 */
    suspend fun removeFeedbackByUserId(userId: Int) {
        val removed = _cachedFeedback.removeAll { it.userId == userId }
        // Room rows are deleted only when the memory cache held a matching message. With an empty
        // cache, nothing is removed from Room.
        if (removed) requireDatabase().feedbackDao().deleteByUserId(userId)
    }

    // ──────────────────────────── 系统配置缓存 ────────────────────────────
    @Volatile
    private var cachedSystemProfile: SystemProfileResponse? = null

    /**
     * Null until a prefetch succeeds. A failed fetch keeps whatever value was cached before.
     */
    fun getCachedSystemProfile(): SystemProfileResponse? = cachedSystemProfile

    suspend fun prefetchSystemProfile() {
        when (val result = fetchSystemProfile()) {
            is NetworkResult.Success -> {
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

    private fun seedData() {
        val now = System.currentTimeMillis()
        // One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
        val day = 24 * 3600 * 1000L

        // Appends without clearing. Timestamps run from six days ago (e1) to one day ago (e6).
        _sampleEssays.addAll(listOf(
            SampleEssay("e1", "p1", "《狂人日记》节选",
                "我翻开历史一查，这历史没有年代，歪歪斜斜的每页上都写着'仁义道德'几个字。我横竖睡不着，仔细看了半夜，才从字缝里看出字来，满本都写着两个字是'吃人'！",
                status = 1, createdAt = now - 6 * day, updatedAt = now - 6 * day),
            SampleEssay("e2", "p1", "《故乡》节选",
                "我想：希望是本无所谓有，无所谓无的。这正如地上的路；其实地上本没有路，走的人多了，也便成了路。",
                status = 1, createdAt = now - 5 * day, updatedAt = now - 5 * day),
            SampleEssay("e3", "p2", "《活着》节选",
                "人是为活着本身而活着，而不是为了活着之外的任何事物而活着。",
                status = 1, createdAt = now - 4 * day, updatedAt = now - 4 * day),
            SampleEssay("e4", "p2", "《许三观卖血记》节选",
                "事情都是被逼出来的，人只有被逼上绝路了，才会有办法，没上绝路以前，不是没想到办法，就是想到了也不知道该不该去做。",
                status = 1, createdAt = now - 3 * day, updatedAt = now - 3 * day),
            SampleEssay("e5", "p3", "《人间草木》节选",
                "如果你来访我，我不在，请和我门外的花坐一会儿。它们很温暖，我注视它们很多很多日子了。",
                status = 1, createdAt = now - 2 * day, updatedAt = now - 2 * day),
            SampleEssay("e6", "p3", "《食事》节选",
                "一个人的口味要宽一点、杂一点，南甜北咸东辣西酸，都去尝尝。对食物如此，对文化也应该这样。",
                status = 1, createdAt = now - 1 * day, updatedAt = now - 1 * day)
        ))
    }
}
