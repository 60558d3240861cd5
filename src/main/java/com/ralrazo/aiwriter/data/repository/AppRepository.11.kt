package com.ralrazo.aiwriter.data.repository

import android.util.Log
import com.ralrazo.aiwriter.data.model.GeneratedArticle
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.network.RetrofitClient

object AppRepository {

    // ---- 最近生成文章缓存 ----
    private val _recentArticles = mutableListOf<GeneratedArticle>()

    /**
     * 将指定文章的 paragraph_op 更新到所有内存缓存。
     */
    fun updateGeneratedArticleParagraphOpInCache(articleId: String, paragraphOp: Int?) {
        updateArticleStateInAllCaches(articleId) { it.copy(paragraphOp = paragraphOp) }
        Log.d("AppRepo", "updateGeneratedArticleParagraphOpInCache: id=$articleId, paragraphOp=$paragraphOp")
    }

    /**
     * 将指定文章的 title_done 更新到所有内存缓存。
     */
    fun updateGeneratedArticleTitleDoneInCache(articleId: String, titleDone: Int?) {
        updateArticleStateInAllCaches(articleId) { it.copy(titleDone = titleDone) }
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
        return when (val resp = RetrofitClient.safeApiCall {
            RetrofitClient.getApiService().getRecentArticles(limit, offset, free, search, profileId)
        }) {
            is NetworkResult.Success -> {
                val data = resp.data
                val mapped = data.items.map { dto ->
                    // 合并缓存中相同 id 的旧记录
                    val old = _recentArticles.find { it.id == dto.id.toString() }
                    dto.mergeToDomain(old)
                }
                if (mapped.isNotEmpty()) {
                    // 去重：相同 id 只保留第一条
                    val dedupedMapped = mapped.distinctBy { it.id }
                    // A first page replaces the whole cache, dropping articles the server no
                    // longer returns.
                    if (offset == 0) {
                        _recentArticles.clear()
                        _recentArticles.addAll(dedupedMapped)
                    } else {
                        // 追加前先移除缓存中已有相同 id 的条目
                        val batchIds = dedupedMapped.map { it.id }.toSet()
                        // Without this removal, a page overlapping earlier ones would leave the
                        // same id twice; re-fetched items move to the end in server order.
                        _recentArticles.removeAll { it.id in batchIds }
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

}
