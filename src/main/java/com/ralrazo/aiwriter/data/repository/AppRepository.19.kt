package com.ralrazo.aiwriter.data.repository

import android.util.Log
import com.ralrazo.aiwriter.data.model.GeneratedArticle
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.network.RetrofitClient
import com.ralrazo.aiwriter.data.network.dto.ArticleVersionResponse
import com.ralrazo.aiwriter.data.network.dto.ExtractPointsResponse
import java.util.concurrent.CancellationException
import retrofit2.HttpException

object AppRepository {

    private val _articleVersionsCache = mutableMapOf<Int, List<ArticleVersionResponse>>()
    private val _articleDetailVersionCache = mutableMapOf<Int, List<GeneratedArticle>>()

    suspend fun fetchArticleVersions(styleId: Int): NetworkResult<List<ArticleVersionResponse>> {
        // Codes 0, 1000 and 200 count as success. Any other code in a delivered response becomes a
        // ClientError carrying the server's message.
        val isCodeOk: (Int) -> Boolean = { it == 0 || it == 1000 || it == 200 }
        val result: NetworkResult<List<ArticleVersionResponse>> = try {
            val response = RetrofitClient.apiService.getArticleVersions(styleId)
            if (isCodeOk(response.code)) {
                // A missing payload fails the cast and ends up as a network error below
                @Suppress("UNCHECKED_CAST")
                NetworkResult.Success((response.data ?: Unit) as List<ArticleVersionResponse>)
            } else {
                Log.w("RetrofitClient", "safeApiCall codeCheck failed: code=${response.code}, message=${response.message}")
                NetworkResult.ClientError(response.code, response.message)
            }
        } catch (e: HttpException) {
            // string() consumes the error body, so it is read once here and reused for both the
            // log and the message.
            val errorBody = e.response()?.errorBody()?.string()
            Log.e("RetrofitClient", "safeApiCall HttpException: code=${e.code()}, body=$errorBody", e)
            // The message falls back in order: the parsed error body, then the HTTP reason phrase,
            // then a fixed text.
            val message = RetrofitClient.parseErrorMessage(errorBody) ?: e.message() ?: "请求失败"
            // HTTP 4xx statuses map to ClientError. Every other status, such as 500 or 302, maps
            // to ServerError.
            if (e.code() in 400..499) {
                NetworkResult.ClientError(e.code(), message)
            } else {
                NetworkResult.ServerError(e.code(), message, e)
            }
        } catch (e: CancellationException) {
            // CancellationException extends Exception, so this catch must come before the general
            // one. Otherwise coroutine cancellation would be turned into a ServerError instead of
            // propagating.
            throw e
        } catch (e: Exception) {
            Log.e("RetrofitClient", "safeApiCall Exception: ${e.javaClass.simpleName}: ${e.message}", e)
            // -1 stands for a failure with no HTTP status, such as a timeout or a failed cast.
            NetworkResult.ServerError(-1, "网络异常，请稍后重试", e, true)
        }
        return when (result) {
            is NetworkResult.Success -> {
                // The earlier cast is unchecked, so elements of another type are dropped here
                // rather than failing later. The caller receives every version, including
                // unfinished ones.
                val versions = (result.data as? List<*>)?.filterIsInstance<ArticleVersionResponse>() ?: emptyList()
                // Only finished versions are cached
                _articleVersionsCache[styleId] = versions.filter { it.done == 1 }
                NetworkResult.Success(versions)
            }
            else -> result
        }
    }

    /**
     * Styles never fetched give an empty list.
     */
    fun getCachedArticleVersions(styleId: Int): List<ArticleVersionResponse> =
        _articleVersionsCache[styleId] ?: emptyList()

    fun getCachedArticleDetailVersions(styleId: Int): List<GeneratedArticle> =
        _articleDetailVersionCache[styleId]?.toList() ?: emptyList()

    /**
     * Searches every style's list and returns the first match in map insertion order.
     */
    fun getCachedArticleDetailVersion(versionId: String): GeneratedArticle? =
        _articleDetailVersionCache.values.flatten().firstOrNull { it.id == versionId }

    suspend fun extractImportArticlePoints(
        id: String,
        type: Int = 0,
        onlyShow: Int = 0
    ): NetworkResult<ExtractPointsResponse> {
        val isCodeOk: (Int) -> Boolean = { it == 0 || it == 1000 || it == 200 }
        val result: NetworkResult<ExtractPointsResponse> = try {
            val response = RetrofitClient.apiService.extractImportArticlePoints(id, type, onlyShow)
            if (isCodeOk(response.code)) {
                // A missing payload fails the cast and ends up as a network error below
                NetworkResult.Success((response.data ?: Unit) as ExtractPointsResponse)
            } else {
                Log.w("RetrofitClient", "safeApiCall codeCheck failed: code=${response.code}, message=${response.message}")
                NetworkResult.ClientError(response.code, response.message)
            }
        } catch (e: HttpException) {
            val errorBody = e.response()?.errorBody()?.string()
            Log.e("RetrofitClient", "safeApiCall HttpException: code=${e.code()}, body=$errorBody", e)
            val message = RetrofitClient.parseErrorMessage(errorBody) ?: e.message() ?: "请求失败"
            if (e.code() in 400..499) {
                NetworkResult.ClientError(e.code(), message)
            } else {
                NetworkResult.ServerError(e.code(), message, e)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("RetrofitClient", "safeApiCall Exception: ${e.javaClass.simpleName}: ${e.message}", e)
            NetworkResult.ServerError(-1, "网络异常，请稍后重试", e, true)
        }
        return result.let { result ->
            when (result) {
                is NetworkResult.Success -> {
                    // A payload of any other type becomes a ServerError without a throwable.
                    val data = result.data as? ExtractPointsResponse
                    if (data != null) {
                        NetworkResult.Success(data)
                    } else {
                        NetworkResult.ServerError(-1, "要点提取失败：服务端未返回数据")
                    }
                }
                else -> result
            }
        }
    }

}
