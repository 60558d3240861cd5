package com.ralrazo.aiwriter.data.repository

import com.ralrazo.aiwriter.data.model.GeneratedArticle
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.network.RetrofitClient

object AppRepository {

    private val _recentArticles = mutableListOf<GeneratedArticle>()
    private val _generatedArticleDetailCache = mutableMapOf<String, GeneratedArticle>()

    // ========== version count ==========

    // Fetches the version count of a style and writes it into every cached article of that style.
    suspend fun fetchVersionCountForStyle(generateArticleStyleId: Int): Int {
        // Non-positive ids return 0 without making a network call.
        if (generateArticleStyleId <= 0) return 0
        val result = RetrofitClient.safeApiCall { RetrofitClient.apiService.getVersionCount(generateArticleStyleId) }
        return when (result) {
            is NetworkResult.Success -> {
                val vc = result.data?.versionCount ?: 0
                // A null or zero count leaves every cache unchanged, and the caller gets 0, the
                // same as on a failed call.
                if (vc > 0) {
                    for (i in _recentArticles.indices) {
                        if (_recentArticles[i].generateArticleStyleId == generateArticleStyleId) {
                            _recentArticles[i] = _recentArticles[i].copy(versionCount = vc)
                        }
                    }
                    // Replacing the value of a key that is already present does not change the
                    // map's structure, so writing during this loop is allowed.
                    for ((k, v) in _generatedArticleDetailCache) {
                        if (v.generateArticleStyleId == generateArticleStyleId) {
                            _generatedArticleDetailCache[k] = v.copy(versionCount = vc)
                        }
                    }
                    // These lists are updated in place, so the map entries need no reassignment.
                    for ((_, list) in _generatedArticlesByAIdMap) {
                        for (i in list.indices) {
                            if (list[i].generateArticleStyleId == generateArticleStyleId) {
                                list[i] = list[i].copy(versionCount = vc)
                            }
                        }
                    }
                    for ((_, list) in _generatedArticlesByPIdMap) {
                        for (i in list.indices) {
                            if (list[i].generateArticleStyleId == generateArticleStyleId) {
                                list[i] = list[i].copy(versionCount = vc)
                            }
                        }
                    }
                }
                vc
            }
            else -> 0
        }
    }

}
