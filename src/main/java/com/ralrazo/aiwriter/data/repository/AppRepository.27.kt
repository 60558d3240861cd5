package com.ralrazo.aiwriter.data.repository

import android.util.Log
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.network.RetrofitClient
import com.ralrazo.aiwriter.data.network.dto.ParagraphDeleteRequest
import com.ralrazo.aiwriter.util.ContentHashUtil
import com.ralrazo.aiwriter.util.ParagraphSplitter

/**
 * 文章数据的持久化与缓存。
 */
object AppRepository {

    private const val TAG = "AppRepository"

    /**
     * 调用 discard 接口放弃段落，成功后清除该文章的段落任务状态。
     *
     * @param articleId 文章编号
     * @return NetworkResult 包含服务端 message 或错误信息
     */
    suspend fun submitParagraphDiscard(articleId: String): NetworkResult<String> {
        // A non-numeric articleId is not rejected. It maps to 0 and the request is still sent with
        // that id.
        val gaId = articleId.toIntOrNull() ?: 0
        Log.d(TAG, "submitParagraphDiscard: articleId=$articleId, gaId=$gaId")

        var message = ""
        // Besides HttpStatusCode.Success, code 2101 also counts as success here.
        val result = RetrofitClient.safeApiCall(
            codeCheck = { code -> code == HttpStatusCode.Success || code == 2101 }
        ) {
            val response = RetrofitClient.apiService.discardParagraph(gaId)
            message = response.message
            response
        }

        return when (result) {
            is NetworkResult.Success -> {
                Log.d(TAG, "submitParagraphDiscard: 成功, message=$message")

                // 放弃成功后清除该文章的段落任务状态
                updateGeneratedArticleParagraphInCache(articleId, paragraphDone = null)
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
        // A non-numeric articleId maps to 0 and the delete request is still sent.
        val gaId = articleId.toIntOrNull() ?: 0
        Log.d(TAG, "deleteParagraph: articleId=$articleId, gaId=$gaId, paragraphIndex=$paragraphIndex")

        var message = ""
        var mtime = 0L
        val request = ParagraphDeleteRequest(
            paragraphData = content,
            paragraphIndex = paragraphIndex
        )

        // Unlike discard, code 0 is accepted alongside HttpStatusCode.Success.
        val result = RetrofitClient.safeApiCall(
            codeCheck = { code -> code == 0 || code == HttpStatusCode.Success }
        ) {
            val response = RetrofitClient.apiService.deleteParagraph(gaId, request)
            message = response.message
            // A missing data block leaves mtime at 0, which makes the cache update use the device
            // clock instead.
            mtime = response.data?.mtimeMillis ?: 0L
            response
        }

        return when (result) {
            is NetworkResult.Success -> {
                Log.d(TAG, "deleteParagraph: 成功, message=$message, mtime=$mtime")
                // 仅从缓存中移除该段落
                updateArticleContentAfterParagraphDelete(articleId, content, paragraphIndex, mtime)

                // Reading the content back only after the cache update means pruning sees the text
                // without the deleted paragraph. If the article is not cached, pruning is skipped
                // and all history is kept.
                val contentAfterDelete = getGeneratedArticleById(articleId)?.content
                if (contentAfterDelete != null) {
                    // 仅保留仍存在于文章中的段落的历史记录
                    val activeHashes = ParagraphSplitter.split(contentAfterDelete)
                        .mapNotNull { span ->
                            ContentHashUtil.paragraphHash(span.rawText(contentAfterDelete))
                                .takeIf { it.isNotEmpty() }
                        }
                        .toSet()
                    ParagraphHistoryRepository.pruneOrphans(articleId, activeHashes)
                }

                // This runs after pruning so the synced version reflects the content with the
                // paragraph removed.
                syncCurrentVersionInCaches(articleId)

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
        val trimmedHtml = ParagraphSplitter.trimParagraph(paragraphHtml)
        // For example, mtime 0 or -1 becomes System.currentTimeMillis(), while 1700 is kept.
        val effectiveTimestamp = modifiedAt.takeIf { it > 0 } ?: System.currentTimeMillis()

        updateArticleStateInAllCaches(articleId) { existing ->
            existing.copy(
                content = removeOneParagraph(existing.content, trimmedHtml, paragraphIndex),
                modifiedAt = effectiveTimestamp
            )
        }

        Log.d(TAG, "updateArticleContentAfterParagraphDelete: articleId=$articleId, paragraphIndex=$paragraphIndex, 已从缓存中移除该段落")
    }
}
