package com.ralrazo.aiwriter.data.repository

import com.ralrazo.aiwriter.data.model.GeneratedArticle
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.network.RetrofitClient

object AppRepository {

    /** 由网络层拉取指定 profile 的生成内容列表并更新本地缓存 */
    suspend fun fetchGeneratedArticlesFromNetwork(profileId: Int? = null): NetworkResult<List<GeneratedArticle>> {
        val networkResult = RetrofitClient.safeApiCall {
            RetrofitClient.apiService.getGeneratedArticlesByProfileId(profileId)
        }
        // On ClientError or ServerError the error is returned as is and the cache is left
        // untouched.
        return when (networkResult) {
            is NetworkResult.Success -> {
                val remote = networkResult.data.map { generatedArticleResponse ->
                    val local = _generatedArticlesByPIdMap[profileId?.toString()]
                        ?.firstOrNull { it.id == generatedArticleResponse.id.toString() }
                    // local is the cached item with the same id, or null when none is cached; it
                    // is handed to mergeToDomain with the response.
                    generatedArticleResponse.mergeToDomain(local)
                }
                // A null profileId is cached under the empty-string key.
                val key = profileId?.toString() ?: ""
                if (remote.isEmpty()) {
                    // An empty response removes the entry rather than storing an empty list, so no
                    // earlier items for this key remain cached.
                    _generatedArticlesByPIdMap.remove(key)
                } else {
                    // 按 id 去重后写入缓存
                    _generatedArticlesByPIdMap[key] = remote.distinctBy { it.id }.toMutableList()
                }
                // The result is read back through getGeneratedArticlesByProfileId instead of
                // returning remote directly.
                NetworkResult.Success(getGeneratedArticlesByProfileId(key))
            }
            is NetworkResult.ClientError -> networkResult
            is NetworkResult.ServerError -> networkResult
        }
    }

    /** 由网络层按 articleId 拉取生成内容列表并更新本地缓存 */
    suspend fun fetchGeneratedArticlesByArticleIdFromNetwork(articleId: Int): NetworkResult<List<GeneratedArticle>> {
        val networkResult = RetrofitClient.safeApiCall {
            RetrofitClient.apiService.getGeneratedArticlesByArticleId(articleId)
        }
        return when (networkResult) {
            is NetworkResult.Success -> {
                val remote = networkResult.data.map { generatedArticleResponse ->
                    val local = _generatedArticlesByAIdMap[articleId.toString()]
                        ?.firstOrNull { it.id == generatedArticleResponse.id.toString() }
                    generatedArticleResponse.mergeToDomain(local)
                }
                val key = articleId.toString()
                // 按 id 去重后写入缓存
                val distinct = remote.distinctBy { it.id }
                if (distinct.isEmpty()) {
                    _generatedArticlesByAIdMap.remove(key)
                } else {
                    _generatedArticlesByAIdMap[key] = distinct.toMutableList()
                }
                // Callers get the deduplicated list, the same contents written to the cache.
                NetworkResult.Success(distinct)
            }
            is NetworkResult.ClientError -> networkResult
            is NetworkResult.ServerError -> networkResult
        }
    }

}
