package com.ralrazo.aiwriter.data.repository

import com.ralrazo.aiwriter.data.model.GeneratedArticle
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.network.RetrofitClient
import com.ralrazo.aiwriter.data.network.dto.ArticleVersionResponse

object AppRepository {

    // 最近的文章（最新的在前）
    private val _recentArticles: MutableList<GeneratedArticle> = mutableListOf()

    // 文章版本缓存（以 generateArticleStyleId 为 key）
    private val _articleVersionsCache = mutableMapOf<Int, List<ArticleVersionResponse>>()

    // ====================================================
    // 生成文章详情获取
    // ====================================================

    /** 调用生成文章详情接口 */
    suspend fun fetchGeneratedArticleDetail(id: String): NetworkResult<GeneratedArticle> {
        return when (val result = RetrofitClient.safeApiCall { RetrofitClient.apiService.getGeneratedArticleDetailById(id) }) {
            is NetworkResult.Success -> {
                val article = result.data.toDomain()
                val upsertedArticle = upsertArticleToDetailCache(article)
                // The server article is returned, but lastKeepVersion always comes from the cached
                // copy, and versionNo does too when the server value is 0 or negative.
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
        return when (val result = RetrofitClient.safeApiCall { RetrofitClient.apiService.getArticleDetail(id) }) {
            is NetworkResult.Success -> {
                // A successful call with a null body is reported as ServerError(-1) so callers
                // never receive a null detail.
                val dto = result.data ?: return NetworkResult.ServerError(-1, "数据为空")
                val article = dto.toArticleDomain()
                val upsertedArticle = upsertArticleToDetailCache(article)
                // Unlike the single-article fetch, versionCount here also comes from the cached
                // copy.
                val mergedArticle = article.copy(
                    versionCount = upsertedArticle.versionCount,
                    versionNo = if (article.versionNo > 0) article.versionNo else upsertedArticle.versionNo,
                    lastKeepVersion = upsertedArticle.lastKeepVersion
                )
                // 更新版本缓存
                dto.versions?.let { versions ->
                    val doneVersions = versions.filter { it.done == 1 }
                    // The versions cache is written only for a positive style id with at least one
                    // done == 1 version. Otherwise any earlier entry is kept.
                    if (dto.generateArticleStyleId > 0 && doneVersions.isNotEmpty()) {
                        _articleVersionsCache[dto.generateArticleStyleId] = doneVersions
                    }
                }
                // 更新素材缓存
                val materials = dto.materials?.map { it.toDomain() }
                // This is always overwritten, with an empty list when materials is null, so an
                // earlier material list for this id is dropped.
                MaterialRepository.cachedArticleMaterials[dto.id] = materials ?: emptyList()
                NetworkResult.Success(
                    ArticleDetailResult(
                        article = mergedArticle,
                        versions = dto.versions,
                        paragraphs = dto.paragraph,
                        materials = materials
                    )
                )
            }
            is NetworkResult.ClientError, is NetworkResult.ServerError -> result
        }
    }

    fun addGeneratedArticle(article: GeneratedArticle) {
        // Inserting at index 0 keeps newest first. Adding the same article twice stores it twice.
        _recentArticles.add(0, article)
    }

    fun deleteGeneratedArticle(id: String) {
        deleteArticleFromAllCaches(id)
        RecentlyBrowsedRepository.removeArticle(id)
    }

    fun updateGeneratedArticleInCache(article: GeneratedArticle) {
        syncRecentlyBrowsedTitle(article.id, article.generateArticleStyleId, article.title)
        // Blank strings, empty lists and zero numbers keep the existing value, and a styleTendency
        // of 1 does too. done, draftContent and generateContentScope are always replaced, even
        // when blank or zero.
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

    fun updateGeneratedArticleParagraphInCache(articleId: String, paragraphDone: Int?) {
        // A null paragraphDone is written as null, clearing any earlier value.
        updateArticleStateInAllCaches(articleId) { it.copy(paragraphDone = paragraphDone) }
        android.util.Log.d("AppRepo", "updateGeneratedArticleParagraphInCache: id=$articleId, paragraphDone=$paragraphDone")
    }

}
