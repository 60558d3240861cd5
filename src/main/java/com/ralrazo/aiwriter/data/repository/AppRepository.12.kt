package com.ralrazo.aiwriter.data.repository

import com.ralrazo.aiwriter.data.model.GeneratedArticle
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.network.RetrofitClient
import com.ralrazo.aiwriter.data.network.dto.ArticleVersionResponse
import com.ralrazo.aiwriter.data.network.dto.parseIsoTimeToMillis
import com.ralrazo.aiwriter.util.SettingsManager

object AppRepository {

    // ═══════════════════════════════════════════════════════════════
    //  Memory Cache
    // ═══════════════════════════════════════════════════════════════

    private val _recentArticles = mutableListOf<GeneratedArticle>()

    // 按文章风格 ID 缓存的版本列表
    private val _articleVersionsCache = mutableMapOf<Int, List<ArticleVersionResponse>>()

    // ═══════════════════════════════════════════════════════════════
    //  同步变更 & 懒加载触发器
    // ═══════════════════════════════════════════════════════════════

    /**
     * 同步点A：删除已生成文章
     */
    suspend fun deleteGeneratedArticleFromNetwork(id: String): NetworkResult<Unit> {
        // Look up the article and its list position before the call, because the cleanup after a
        // successful delete removes it from the caches.
        val generatedArticle = getGeneratedArticleById(id)
        // An article that cannot be found gets style 0, which skips the version cache work and
        // only drops it from recently browsed.
        val styleId = generatedArticle?.generateArticleStyleId ?: 0
        val deletedIndex = _recentArticles.indexOfFirst { it.id == id }
        // When the article is not in the recent list, the index is -1 and getOrNull gives null, so
        // no replacement is inserted.
        val deletedArticle = _recentArticles.getOrNull(deletedIndex)

        val result = RetrofitClient.safeApiCall { RetrofitClient.apiService.deleteGeneratedArticle(id) }

        if (result is NetworkResult.Success) {
            deleteArticleFromAllCaches(id)
            SettingsManager.clearArticleKeepVersion(id)
            // 清除段落建议 diff hash
            SettingsManager.setParagraphAdviceDiffHash(id, null)
            if (styleId > 0) {
                val versions = _articleVersionsCache[styleId]
                val updatedVersions = versions?.filter { it.id.toString() != id } ?: emptyList()
                if (versions != null) {
                    if (updatedVersions.isEmpty()) {
                        _articleVersionsCache.remove(styleId)
                    } else {
                        _articleVersionsCache[styleId] = updatedVersions
                    }
                }
                if (updatedVersions.isNotEmpty()) {
                    // 用剩余的最新版本替换被删除的文章
                    val replacement = updatedVersions.first()
                    deletedArticle?.let { article ->
                        val parsedCtime = parseIsoTimeToMillis(replacement.ctime)
                        val parsedMtime = parseIsoTimeToMillis(replacement.mtime)
                        // Insert at the old index so the replacement takes the deleted article's
                        // place in the list. Its content is left empty.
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
                                keepVersion = SettingsManager.getArticleKeepVersion(
                                    replacement.id.toString()
                                ) ?: -1
                            )
                        )
                    }
                    RecentlyBrowsedRepository.migrateArticle(
                        oldArticleId = id,
                        newArticleId = replacement.id.toString(),
                        newArticleTitle = replacement.title,
                        newStyleId = styleId
                    )
                } else {
                    RecentlyBrowsedRepository.removeArticle(id)
                }
                // Refresh the version count for the style after the local cache was trimmed.
                fetchVersionCountForStyle(styleId)
            } else {
                RecentlyBrowsedRepository.removeArticle(id)
            }
            notifyGenerationDeleted()
            // The server delete already succeeded, so failures in this and the later guarded
            // cleanups are swallowed and do not change the result.
            try {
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
                com.ralrazo.aiwriter.util.NotificationHelper.cancelArticleReadyNotification(id)
            } catch (_: Exception) {}
            // 文章删除后也清除标题通知
            try {
                com.ralrazo.aiwriter.util.NotificationHelper.cancelTitleReadyNotification(id)
            } catch (_: Exception) {}
            // 删除文章后刷新红点
            try {
                TaskPollingManager.refreshRedDotState()
            } catch (_: Exception) {}
        }
        // On failure, the caches, settings and notifications are left untouched and the error
        // result is returned as is.
        return result
    }

}
