package com.ralrazo.aiwriter.data.repository

import com.ralrazo.aiwriter.data.model.GeneratedArticle
import com.ralrazo.aiwriter.data.model.SampleEssay
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.network.RetrofitClient
import com.ralrazo.aiwriter.data.network.dto.ArticleTitleResponse
import com.ralrazo.aiwriter.data.network.dto.ArticleVersionResponse

object AppRepository {

    private val _sampleEssays = mutableListOf<SampleEssay>()

    // 最近的文章列表，供本地查找使用
    private val _recentArticles = mutableListOf<GeneratedArticle>()

    // 按文章 ID 缓存的文章详情
    private val _generatedArticleDetailCache = mutableMapOf<String, GeneratedArticle>()
    private val _articleVersionsCache = mutableMapOf<Int, List<ArticleVersionResponse>>()
    private val _articleDetailVersionCache = mutableMapOf<Int, List<GeneratedArticle>>()

    suspend fun fetchArticleTitleFromNetwork(articleId: Int): NetworkResult<ArticleTitleResponse> {
        val result = RetrofitClient.safeApiCall { RetrofitClient.apiService.getArticleTitle(articleId) }
        if (result is NetworkResult.Success) {
            val title = result.data.title
            //  更新原文标题
            val essay = _sampleEssays.find { it.id == articleId.toString() }
            // A null or blank title leaves the cache untouched, but the network result is still
            // returned unchanged.
            if (essay != null && !title.isNullOrBlank()) {
                val newEssay = essay.copy(title = title)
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
        val result = RetrofitClient.safeApiCall { RetrofitClient.apiService.reExtractArticle(articleId) }
        return when (result) {
            is NetworkResult.Success -> {
                // When the essay is already cached, the cached copy is kept and only its status is
                // reset to 0. The response body is used only when the cache has no entry for this
                // id.
                val essay = (_sampleEssays.find { it.id == articleId.toString() }
                    ?: result.data.toDomain()).copy(status = 0)
                // 更新列表中的原文内容
                updateSampleEssayInCache(essay)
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
        // toList hands out a separate list, so callers cannot change the cached one through it.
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
        return _generatedArticlesByAIdMap[articleId]?.toList() ?: emptyList()
    }

    /**
     * 根据生成版本ID获取文章。
     * 先查详情缓存，未命中时依次在最近文章、各映射表和版本缓存中查找。
     */
    fun getGeneratedArticleById(id: String): GeneratedArticle? {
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
        val article = getGeneratedArticleById(articleId)
        if (article != null) {
            val aId = article.generateArticleStyleId
            // A style id of 0 or below skips both lookups and falls through to returning the
            // argument.
            if (aId > 0) {
                val versions =
                    _recentArticles.find { it.generateArticleStyleId == aId }
                if (versions != null) {
                    return versions.id
                } else {
                    val cached = _articleVersionsCache[aId]
                    // An empty cached list is treated like a missing one; index 0 is taken as the
                    // current version.
                    if (!cached.isNullOrEmpty()) {
                        return cached[0].id.toString()
                    }
                }
            }
        }
        // A miss returns the input unchanged, so callers cannot tell it apart from a real hit.
        return articleId
    }

    fun isArticleDetailCached(id: String): Boolean = _generatedArticleDetailCache.containsKey(id)

    /**
     * 按生成文章 ID 从详情缓存中获取生成文章详情，essayId 不参与查找。
     */
    fun getArticleDetailById(essayId: String, generatedArticleId: String): GeneratedArticle? {
        return _generatedArticleDetailCache[generatedArticleId]
    }

}
