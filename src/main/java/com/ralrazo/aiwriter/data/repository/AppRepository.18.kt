package com.ralrazo.aiwriter.data.repository

import com.ralrazo.aiwriter.data.model.GeneratedArticle
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.network.RetrofitClient
import com.ralrazo.aiwriter.data.network.dto.ImportArticleRequest
import com.ralrazo.aiwriter.data.network.dto.ImportArticleResponse
import com.ralrazo.aiwriter.data.network.dto.WebFetchRequest
import com.ralrazo.aiwriter.data.network.dto.WebFetchResponse

object AppRepository {

    suspend fun importArticle(
        profileId: Int,
        title: String,
        content: String,
        systemArticleId: Int,
        source: String
    ): NetworkResult<ImportArticleResponse> {
        // A systemArticleId of zero or less means no reference article, so an empty list is sent
        // instead of a list holding that id.
        val request = ImportArticleRequest(
            profileId = profileId,
            title = title,
            content = content,
            systemArticleIds = if (systemArticleId > 0) listOf(systemArticleId) else emptyList(),
            source = source
        )
        val apiResult = RetrofitClient.safeApiCall {
            RetrofitClient.apiService.importArticle(request)
        }
        if (apiResult is NetworkResult.Success) {
            // A Success whose data is null or of another type becomes ServerError(-1) instead of
            // being passed on as success.
            val responseData = apiResult.data as? ImportArticleResponse
            if (responseData != null) {
                val referenceEssayIds = if (systemArticleId > 0) listOf(systemArticleId.toString()) else emptyList()
                // If the sample essay lookup finds no title, the name is blank and
                // matchedEssayNames falls back to "无".
                val profileName = if (systemArticleId > 0) {
                    getSampleEssayById(systemArticleId.toString())?.title ?: ""
                } else {
                    ""
                }
                // Placeholder entry for the submitted article in the cached lists
                insertPlaceholderToAllCaches(
                    GeneratedArticle(
                        id = responseData.generateArticleId.toString(),
                        essayProfileId = profileId.toString(),
                        styleId = responseData.generateArticleStyleId,
                        status = 1,
                        content = "",
                        title = responseData.title,
                        mdContent = "",
                        originalArticle = content,
                        referenceEssayIds = referenceEssayIds,
                        matchedEssayNames = if (profileName.isNotBlank()) listOf(profileName) else listOf("无"),
                        snapshotProfileName = "自定义风格",
                        createTime = System.currentTimeMillis(),
                        updateTime = System.currentTimeMillis(),
                        isNew = 1,
                        requirements = 1
                    ),
                    referenceEssayIds
                )
                // Runs only after the placeholder is inserted, and only when the response data was
                // usable.
                notifyGenerationSubmitted()
                return NetworkResult.Success(responseData)
            } else {
                return NetworkResult.ServerError(
                    -1,
                    "导入文章响应数据异常",
                    null
                )
            }
        }
        // Failed results are returned unchanged, with no cache change and no notification.
        return apiResult
    }

    suspend fun fetchArticleFromUrl(url: String): NetworkResult<WebFetchResponse> {
        val apiResult = RetrofitClient.safeApiCall {
            RetrofitClient.apiService.fetchWebPage(WebFetchRequest(url))
        }
        if (apiResult is NetworkResult.Success) {
            // Same rule as importArticle: missing or wrong-typed data becomes ServerError(-1).
            val responseData = apiResult.data as? WebFetchResponse
            if (responseData != null) {
                return NetworkResult.Success(responseData)
            } else {
                return NetworkResult.ServerError(
                    -1,
                    "网页抓取响应数据异常",
                    null
                )
            }
        }
        return apiResult
    }

}
