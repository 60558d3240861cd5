package com.ralrazo.aiwriter.data.repository

import com.ralrazo.aiwriter.data.model.SampleEssay
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.network.RetrofitClient
import com.ralrazo.aiwriter.data.network.dto.ArticleStyleResponse

/**
 * 应用数据仓库
 * 单例模式，提供所有数据操作方法
 */
object AppRepository {

    private val _sampleEssays = mutableListOf<SampleEssay>()

    /**
     * 删除范文（网络请求）
     */
    suspend fun deleteSampleEssayFromNetwork(id: Int): NetworkResult<Unit> {
        val result = RetrofitClient.safeApiCall {
            RetrofitClient.apiService.deleteSampleEssay(id)
        }

        if (result is NetworkResult.Success) {
            // The cache keys essays by String id, so the Int id is converted before matching; the
            // cache changes only after the server confirms the delete.
            _sampleEssays.removeAll { it.id == id.toString() }
        }

        return result
    }

    /**
     * 获取范文详情（网络请求）
     * 数据将被缓存
     */
    suspend fun fetchSampleEssayDetailFromNetwork(id: Int): NetworkResult<SampleEssay> {
        // Client and server errors pass through unchanged and leave the cache untouched.
        return when (val result = RetrofitClient.safeApiCall { RetrofitClient.apiService.getSampleEssayById(id) }) {
            is NetworkResult.Success -> {
                val essayResponse = result.data
                // Merges into any cached copy of this essay, or null when it is not cached yet.
                val updatedEssay = essayResponse.mergeToDomain(_sampleEssays.find { it.id == id.toString() })
                updateSampleEssayInCache(updatedEssay)
                NetworkResult.Success(updatedEssay)
            }

            is NetworkResult.ClientError -> result
            is NetworkResult.ServerError -> result
        }
    }

    /**
     * 获取文章样式配置
     */
    suspend fun fetchArticleStyle(articleId: Int): NetworkResult<ArticleStyleResponse> {
        return RetrofitClient.safeApiCall {
            RetrofitClient.apiService.getArticleStyle(articleId)
        }
    }
}
