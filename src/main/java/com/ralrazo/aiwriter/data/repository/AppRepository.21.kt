package com.ralrazo.aiwriter.data.repository

import android.util.Log
import com.ralrazo.aiwriter.data.model.GeneratedArticle
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.network.RetrofitClient
import com.ralrazo.aiwriter.data.network.dto.GenerateRequest
import com.ralrazo.aiwriter.data.network.dto.GenerateResponse
import com.ralrazo.aiwriter.util.NotificationHelper
import com.ralrazo.aiwriter.util.SettingsManager
import com.ralrazo.aiwriter.util.estimatedWordsForScope
import retrofit2.HttpException
import java.util.concurrent.CancellationException

object AppRepository {

    private val _recentArticles = mutableListOf<GeneratedArticle>()

    suspend fun submitRegenerateArticle(
        id: String,
        profileId: Int,
        draftTitle: String,
        draftContent: String,
        articleIds: List<Int>,
        extraRule: String,
        styleTendency: Int,
        generateContentScope: Int,
        keepVersion: Int,
        materialIds: List<Int>,
        materialUsageMode: Int = 0
    ): NetworkResult<GenerateResponse> {
        val request = GenerateRequest(
            profileId = profileId,
            draftTitle = draftTitle,
            draftContent = draftContent,
            articleIds = articleIds,
            extraRule = extraRule,
            styleTendency = styleTendency,
            generateContentScope = generateContentScope,
            keepVersion = keepVersion,
            materialIds = materialIds,
            materialUsageMode = materialUsageMode
        )
        Log.d("AppRepository", "submitRegenerateArticle: id=$id, profileId=$profileId, draftTitle=$draftTitle")
        // Only a body code of exactly 200 counts as success, even when the HTTP status itself was
        // 2xx.
        val codeCheck: (Int) -> Boolean = { it == 200 }
        // 调用接口并把响应、HTTP 错误和其他异常统一转换为 NetworkResult
        val result: NetworkResult<GenerateResponse> = try {
            val apiResponse = RetrofitClient.apiService.regenerateArticle(id, request)
            if (!codeCheck(apiResponse.code)) {
                Log.w("RetrofitClient", "safeApiCall codeCheck failed: code=${apiResponse.code}, message=${apiResponse.message}")
                NetworkResult.ClientError(apiResponse.code, apiResponse.message)
            } else {
                // A null data is replaced by Unit before the cast, so a failed cast lands in the
                // generic Exception branch and becomes a ServerError.
                NetworkResult.Success((apiResponse.data ?: Unit) as GenerateResponse)
            }
        } catch (e: HttpException) {
            // The error body can be read only once, so it is captured here for both the log and
            // the message parsing.
            val errorBody = e.response()?.errorBody()?.string()
            Log.e("RetrofitClient", "safeApiCall HttpException: code=${e.code()}, body=$errorBody", e)
            // The message comes from the parsed server message first, then the HTTP status text,
            // then a generic fallback.
            val message = RetrofitClient.parseErrorMessage(errorBody) ?: e.message() ?: "请求失败"
            // 4xx statuses become ClientError and every other status becomes ServerError.
            if (e.code() in 400..499) {
                NetworkResult.ClientError(e.code(), message)
            } else {
                NetworkResult.ServerError(e.code(), message, e)
            }
        } catch (e: CancellationException) {
            // Coroutine cancellation must propagate instead of becoming a ServerError. This catch
            // has to stay ahead of the Exception catch, which would otherwise swallow it.
            throw e
        } catch (e: Exception) {
            Log.e("RetrofitClient", "safeApiCall Exception: ${e.javaClass.simpleName}: ${e.message}", e)
            // A code of -1 marks a failure that has no HTTP status, such as a connection or
            // parsing error.
            NetworkResult.ServerError(-1, "网络异常，请稍后重试", e, true)
        }
        Log.d("AppRepository", "submitRegenerateArticle: result class=${result.javaClass.simpleName}, isSuccess=${result.isSuccess()}")
        // On any failure, the caches, browsing history and pending tasks are left untouched.
        if (result !is NetworkResult.Success) return result

        // 清除该稿件的素材缓存
        val articleIdInt = id.toIntOrNull()
        // A non-numeric id skips clearing the material cache instead of failing.
        if (articleIdInt != null) {
            MaterialRepository.cachedArticleMaterials.remove(articleIdInt)
        }

        val raw = result.data
        // Fallback path: the payload is not a GenerateResponse, so the article keeps its old id
        // and a response is built locally.
        val response = raw as? GenerateResponse
        if (response == null) {
            val dataType = raw?.javaClass?.simpleName ?: "null"
            Log.w("AppRepository", "submitRegenerateArticle: 兜底路径 data=$dataType，视为提交成功")
            val articleIds = articleIds.map { it.toString() }
            // Inherited fields must be read before deleteArticleFromAllCaches removes the old
            // entry.
            val previousArticle = getGeneratedArticleById(id)
            val recentCounterpart = _recentArticles.firstOrNull { it.id == id }
            val (inheritedSourceFree, inheritedRefImported) = resolveInheritedFreeAndImported(previousArticle, recentCounterpart)
            val inheritedProfileName = resolveInheritedProfileName(previousArticle, profileId.toString())
            val placeholder = GeneratedArticle(
                id = id,
                profileId = profileId.toString(),
                generateArticleStyleId = 0,
                generateArticleLyricId = 0,
                draftTitle = draftTitle,
                draft = "",
                draftContent = draftContent,
                lyricContent = "",
                referenceTitles = previousArticle?.referenceTitles ?: emptyList(),
                articleIds = articleIds,
                extraRule = extraRule,
                styleTendency = styleTendency,
                generateContentScope = generateContentScope,
                profileName = inheritedProfileName,
                createdAt = System.currentTimeMillis(),
                sourceFree = inheritedSourceFree,
                referenceImported = inheritedRefImported,
                keepVersion = keepVersion
            )
            deleteArticleFromAllCaches(id)
            insertPlaceholderToAllCaches(placeholder, articleIds)
            // The id does not change on this path, so only the title is updated rather than
            // migrated.
            RecentlyBrowsedRepository.onTitleChanged(id, previousArticle?.generateArticleStyleId ?: 0, draftTitle)
            SettingsManager.setArticleKeepVersion(placeholder.id, keepVersion)
            notifyGenerationSubmitted()
            // A non-numeric id is reported as 0.
            val articleIdInt = id.toIntOrNull() ?: 0
            return NetworkResult.Success(
                GenerateResponse(
                    creditBalance = 0,
                    generateArticleId = articleIdInt,
                    draftTitle = draftTitle,
                    draftContent = draftContent,
                    extraRule = extraRule
                )
            )
        }

        Log.d("AppRepository", "submitRegenerateArticle: normal path, newId=${response.generateArticleId}")
        val articleIds = articleIds.map { it.toString() }
        val previousArticle = getGeneratedArticleById(id)
        val recentCounterpart = _recentArticles.firstOrNull { it.id == id }
        val (inheritedSourceFree, inheritedRefImported) = resolveInheritedFreeAndImported(previousArticle, recentCounterpart)
        val inheritedProfileName = resolveInheritedProfileName(previousArticle, profileId.toString())
        // Server values win where present. styleTendency falls back to 1, not to the requested
        // value.
        val article = GeneratedArticle(
            id = response.generateArticleId.toString(),
            profileId = profileId.toString(),
            generateArticleStyleId = response.generateArticleStyleId,
            generateArticleLyricId = 0,
            draftTitle = response.draftTitle,
            draft = "",
            draftContent = response.draftContent,
            lyricContent = "",
            referenceTitles = response.referenceTitles
                ?: previousArticle?.referenceTitles
                ?: emptyList(),
            articleIds = articleIds,
            extraRule = response.extraRule ?: "",
            styleTendency = response.styleTendency ?: 1,
            generateContentScope = response.generateContentScope ?: generateContentScope,
            profileName = inheritedProfileName,
            createdAt = System.currentTimeMillis(),
            sourceFree = inheritedSourceFree,
            referenceImported = inheritedRefImported,
            keepVersion = keepVersion
        )
        deleteArticleFromAllCaches(id)
        insertPlaceholderToAllCaches(article, articleIds)
        // Browsing history moves from the old id to the id returned by the server.
        RecentlyBrowsedRepository.migrateArticle(id, article.id, article.draftTitle, article.generateArticleStyleId)
        SettingsManager.setArticleKeepVersion(article.id, keepVersion)
        notifyGenerationSubmitted()
        // 清理旧稿件对应的 pending 任务，再写入新任务
        try {
            PendingTaskRepository.deleteByTaskTypeAndTargetId(1, id)
            NotificationHelper.cancelArticleReadyNotification(id)
        } catch (e: Exception) {
            android.util.Log.e("AppRepo", "submitRegenerate: 清理旧 pending 记录失败", e)
        }
        try {
            val insertOk = PendingTaskRepository.insertTask(
                taskType = 1,
                targetId = article.id,
                title = article.draftTitle,
                estimatedWordCount = estimatedWordsForScope(article.generateContentScope)
            )
            android.util.Log.d("AppRepo", "submitRegenerate: insertTask result=$insertOk targetId=${article.id}")
        } catch (e: Exception) {
            android.util.Log.e("AppRepo", "submitRegenerate: insertTask 失败", e)
        }
        return NetworkResult.Success(response)
    }

}
