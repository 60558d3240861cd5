package com.ralrazo.aiwriter.data.repository

import com.ralrazo.aiwriter.data.model.Material
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.network.RetrofitClient
import com.ralrazo.aiwriter.data.network.dto.MaterialRequest

object MaterialRepository {

    /**
     * A getter rather than a stored value, so each call reads RetrofitClient.apiService again.
     */
    private val api get() = RetrofitClient.apiService

    /**
     * 内存缓存的素材列表
     */
    var cachedMaterials: List<Material>? = null
        private set

    /** 按 articleId 的缓存 */
    internal val cachedArticleMaterials = mutableMapOf<Int, List<Material>>()

    /**
     * Returns null for an article that was never fetched or whose entry was cleared, which is
     * distinct from an empty cached list.
     */
    fun getCachedMaterialsByArticleId(articleId: Int): List<Material>? =
        cachedArticleMaterials[articleId]

    /**
     * 清除所有缓存
     */
    fun clearCache() {
        cachedMaterials = null
        cachedArticleMaterials.clear()
    }

    /**
     * 拉取素材列表（写入缓存，按 mtime 降序返回）
     */
    suspend fun fetchMaterials(): NetworkResult<List<Material>> {
        val result = RetrofitClient.safeApiCall { api.getMaterials() }
        return when (result) {
            is NetworkResult.Success -> {
                // A success with null data becomes an empty list, which is cached and returned as
                // a success.
                val materials = result.data?.map { it.toDomain() } ?: emptyList()
                // The cache keeps the server's order; only the returned copy is sorted, so
                // cachedMaterials and the result can differ in order.
                cachedMaterials = materials
                val sorted = materials.sortedByDescending { it.mtime }
                NetworkResult.Success(sorted)
            }
            is NetworkResult.ClientError -> result
            is NetworkResult.ServerError -> result
        }
    }

    /**
     * 创建一条新素材
     */
    suspend fun createMaterial(title: String, content: String): NetworkResult<Material> {
        val result = RetrofitClient.safeApiCall { api.createMaterial(MaterialRequest(title, content)) }
        return when (result) {
            is NetworkResult.Success ->
                result.data?.toDomain()?.let { NetworkResult.Success(it) }
                    ?: NetworkResult.ServerError(-1, "数据转换异常")
            is NetworkResult.ClientError -> result
            is NetworkResult.ServerError -> result
        }
    }

    /**
     * 删除一条素材（仅 code == 0 视为成功）
     */
    suspend fun deleteMaterial(materialId: Int): NetworkResult<Unit> {
        return RetrofitClient.safeApiCall(
            isSuccessCode = { code -> code == 0 }
        ) { api.deleteMaterial(materialId) }
    }

    /**
     * 拉取指定文章关联的素材列表
     */
    suspend fun fetchMaterialsByArticleId(articleId: Int): NetworkResult<List<Material>> {
        val result = RetrofitClient.safeApiCall { api.getMaterialsByArticleId(articleId) }
        return when (result) {
            is NetworkResult.Success -> {
                val materials = result.data?.map { it.toDomain() } ?: emptyList()
                // Overwrites any earlier entry for this articleId and stores the list unsorted.
                cachedArticleMaterials[articleId] = materials
                NetworkResult.Success(materials)
            }
            is NetworkResult.ClientError -> result
            is NetworkResult.ServerError -> result
        }
    }
}
