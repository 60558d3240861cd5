package com.ralrazo.aiwriter.data.repository

import android.util.Log
import com.ralrazo.aiwriter.data.model.GeneratedArticle
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.network.RetrofitClient
import com.ralrazo.aiwriter.data.network.dto.ArticleContentChangeResponse
import com.ralrazo.aiwriter.data.network.dto.ArticleVersionResponse
import com.ralrazo.aiwriter.data.network.dto.UpdateArticleContentRequest
import com.ralrazo.aiwriter.util.ParagraphSplitter
import java.util.concurrent.CancellationException
import retrofit2.HttpException

object AppRepository {
    private val _recentArticles = mutableListOf<GeneratedArticle>()
    private val _articleVersionsCache = mutableMapOf<Int, List<ArticleVersionResponse>>()

    private fun removeOneParagraph(
        content: String,
        paragraphText: String,
        paragraphIndex: Int?
    ): String {
        // Empty text never selects a paragraph, so the content comes back unchanged.
        if (paragraphText.isEmpty()) return content
        val paragraphs = ParagraphSplitter.split(content)
        // The index hint is used only when it is in range and its normalized text still equals
        // paragraphText. Otherwise the first paragraph with equal text is removed.
        val targetIndex = paragraphIndex
            ?.takeIf { it in paragraphs.indices }
            ?.takeIf { ParagraphSplitter.normalizeNewlines(paragraphs[it].text(content)) == paragraphText }
            ?: paragraphs.indexOfFirst { ParagraphSplitter.normalizeNewlines(it.text(content)) == paragraphText }
        if (targetIndex < 0) return content

        val removalStart: Int
        val removalEnd: Int
        // A paragraph that is not last is cut from its own start to the next paragraph's start, so
        // the separator after it goes with it.
        if (targetIndex < paragraphs.lastIndex) {
            removalStart = paragraphs[targetIndex].rawStart
            removalEnd = paragraphs[targetIndex + 1].rawStart
        } else {
            removalStart = if (targetIndex > 0) paragraphs[targetIndex - 1].rawEnd else 0
            removalEnd = paragraphs[targetIndex].rawEnd
        }
        val updated = content.removeRange(removalStart, removalEnd)
        // A result of only whitespace collapses to the empty string.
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
        // A non-numeric articleId becomes 0 and is still sent.
        val gaId = articleId.toIntOrNull() ?: 0
        Log.d("AppRepository", "updateArticleContent: articleId=$articleId, gaId=$gaId")
        var serverMessage = ""
        var serverMtime = 0L
        val request = UpdateArticleContentRequest(content)
        val codeCheck: (Int) -> Boolean = { it == 200 }
        val response: NetworkResult<ArticleContentChangeResponse> = try {
            val apiResponse = RetrofitClient.apiService.updateArticleContent(gaId, request)
            serverMessage = apiResponse.message
            // This stays 0 when the response has no data. The cache update then falls back to the
            // local clock.
            serverMtime = apiResponse.data?.mtimeMillis ?: 0L
            if (codeCheck(apiResponse.code)) {
                NetworkResult.Success((apiResponse.data ?: Unit) as ArticleContentChangeResponse)
            } else {
                Log.w("RetrofitClient", "safeApiCall codeCheck failed: code=${apiResponse.code}, message=${apiResponse.message}")
                NetworkResult.ClientError(apiResponse.code, apiResponse.message)
            }
        } catch (e: HttpException) {
            val errorBody = e.response()?.errorBody()?.string()
            Log.e("RetrofitClient", "safeApiCall HttpException: code=${e.code()}, body=$errorBody", e)
            val errorMessage = RetrofitClient.parseErrorMessage(errorBody) ?: e.message() ?: "请求失败"
            if (e.code() in 400..499) {
                NetworkResult.ClientError(e.code(), errorMessage)
            } else {
                NetworkResult.ServerError(e.code(), errorMessage, e)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("RetrofitClient", "safeApiCall Exception: ${e.javaClass.simpleName}: ${e.message}", e)
            // The code -1 marks a failure that has no HTTP status.
            NetworkResult.ServerError(-1, "网络异常，请稍后重试", e, true)
        }
        return when (response) {
            is NetworkResult.Success -> {
                Log.d("AppRepository", "updateArticleContent: 成功, message=$serverMessage, mtime=$serverMtime")
                // Local caches change only after the server accepted the content.
                updateArticleContentInCache(articleId, content, serverMtime)
                // 同步版本缓存中 is_current 标记
                syncCurrentVersionInCaches(articleId)
                NetworkResult.Success(
                    ContentChangeResult(
                        message = serverMessage.ifBlank { "内容已更新" },
                        mtimeMillis = serverMtime
                    )
                )
            }
            is NetworkResult.ClientError -> response
            is NetworkResult.ServerError -> response
        }
    }

    fun updateArticleContentInCache(articleId: String, newContent: String, modifiedAt: Long = 0L) {
        // A modifiedAt of zero or less means no server mtime was given, so the current time is
        // used.
        val effectiveMtime = if (modifiedAt > 0L) modifiedAt else System.currentTimeMillis()
        updateArticleStateInAllCaches(articleId) {
            it.copy(
                articleContent = newContent,
                modifiedAt = effectiveMtime
            )
        }
        Log.d("AppRepository", "updateArticleContentInCache: articleId=$articleId, mtime=$effectiveMtime, 缓存已更新")
    }

    private fun syncCurrentVersionInCaches(articleId: String) {
        val cachedArticle = getGeneratedArticleById(articleId) ?: return
        // If the article has no positive style id, the recent entry's style id is used. If that is
        // also missing, it is 0 and the sync stops.
        val styleId = cachedArticle.generateArticleStyleId?.takeIf { it > 0 }
            ?: _recentArticles.firstOrNull { it.id == articleId }?.generateArticleStyleId
            ?: 0
        val gaId = cachedArticle.id.toIntOrNull() ?: return
        if (styleId <= 0) return

        // The versions list is rewritten only if it contains this article. Afterwards exactly that
        // version has isCurrent = 1.
        _articleVersionsCache[styleId]
            ?.takeIf { versions -> versions.any { it.id == gaId } }
            ?.let { versions ->
                _articleVersionsCache[styleId] = versions.map {
                    it.copy(isCurrent = if (it.id == gaId) 1 else 0)
                }
            }

        // Only the first recent entry with this style is replaced. It points at this article and
        // its content is cleared.
        val recentIndex = _recentArticles.indexOfFirst { it.generateArticleStyleId == styleId }
        if (recentIndex >= 0) {
            val recentItem = _recentArticles[recentIndex]
            _recentArticles[recentIndex] = recentItem.copy(
                id = cachedArticle.id,
                articleContent = "",
                title = cachedArticle.title.ifBlank { recentItem.title },
                createdAt = cachedArticle.createdAt?.takeIf { it != 0L } ?: recentItem.createdAt,
                modifiedAt = System.currentTimeMillis(),
                versionCount = (cachedArticle.versionCount?.takeIf { it > 0 }) ?: recentItem.versionCount
            )
            notifyCurrentVersionChanged()
        }

        Log.d("AppRepository", "syncCurrentVersionInCaches: articleId=$articleId, styleId=$styleId, recentIdx=$recentIndex")
    }

}
