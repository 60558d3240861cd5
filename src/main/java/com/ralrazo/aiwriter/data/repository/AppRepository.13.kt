package com.ralrazo.aiwriter.data.repository

import com.ralrazo.aiwriter.data.model.GeneratedArticle
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.network.RetrofitClient
import com.ralrazo.aiwriter.data.network.dto.ArticleVersionResponse
import com.ralrazo.aiwriter.util.NotificationHelper
import com.ralrazo.aiwriter.util.SettingsManager

object AppRepository {

    private val _recentArticles = mutableListOf<GeneratedArticle>()


    private val _generatedArticleDetailCache = mutableMapOf<String, GeneratedArticle>()

    // styleId -> 版本详情缓存
    private val _articleDetailVersionCache = mutableMapOf<Int, List<GeneratedArticle>>()

    // styleId -> 版本列表缓存
    private val _articleVersionsCache: MutableMap<Int, List<ArticleVersionResponse>>

    /**
     * 级联删除文章（含所有版本）并同步更新本地缓存和设置项
     */
    suspend fun deleteGeneratedArticleWithCascadeFromNetwork(id: String): NetworkResult<Unit> {
        // Looked up before the network call and before the caches are cleared below, since the
        // style id can only be read from the cached article.
        val article = getGeneratedArticleById(id)
        // 0 when the article is not known; then only the given id is cleaned up.
        val styleId = article?.generateArticleStyleId ?: 0

        val result = RetrofitClient.safeApiCall {
            RetrofitClient.apiService.deleteGeneratedArticleWithCascade(id)
        }

        when (result) {
            is NetworkResult.Success -> {
                // 收集所有需要清理的文章ID
                val allIds = mutableSetOf<String>(id)
                // Gathers every version id sharing the style from all four caches, so their
                // settings and histories are cleared too. This must run before the caches are
                // emptied.
                if (styleId > 0) {
                    _recentArticles.filter { it.generateArticleStyleId == styleId }.forEach { allIds.add(it.id) }
                    _generatedArticleDetailCache.values.filter { it.generateArticleStyleId == styleId }.forEach { allIds.add(it.id) }
                    // Version list ids are converted to strings to match the other ids.
                    _articleVersionsCache[styleId]?.forEach { allIds.add(it.id.toString()) }
                    _articleDetailVersionCache[styleId]?.forEach { allIds.add(it.id) }
                }
                // 清除所有相关设置项
                allIds.forEach { aid ->
                    SettingsManager.clearArticleKeepVersion(aid)
                    SettingsManager.setParagraphAdviceDiffHash(aid, null)
                }
                // RecentlyBrowsedRepository 清理
                RecentlyBrowsedRepository.removeByStyleId(styleId)
                RecentlyBrowsedRepository.removeArticles(allIds)
                // 从缓存中移除
                deleteArticleFromAllCaches(id)
                if (styleId > 0) {
                    _articleVersionsCache.remove(styleId)
                }
                notifyGenerationDeleted()
                // 清理关联的 PendingTask 记录（任务类型 1）
                try {
                    // A failure here is ignored so the remaining cleanup still runs.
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
        // On an error result, caches, settings and histories are left unchanged.
        return result
    }
}
