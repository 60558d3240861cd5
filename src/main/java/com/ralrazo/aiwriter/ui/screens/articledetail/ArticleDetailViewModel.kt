package com.ralrazo.aiwriter.ui.screens.articledetail

import android.util.Log
import com.ralrazo.aiwriter.data.model.GeneratedArticle
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.repository.AppRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

class ArticleDetailViewModel {

    suspend fun deleteParagraph(article: GeneratedArticle, content: String, paragraphIndex: Int?) {
        try {
            val startTime = System.currentTimeMillis()
            val result = AppRepository.deleteParagraph(
                article.id,
                content,
                paragraphIndex
            )
            // Keep the loading state visible for at least 300 ms
            val elapsed = System.currentTimeMillis() - startTime
            // For example, a 120 ms call waits another 180 ms; a call of 300 ms or more adds no
            // wait.
            if (elapsed < 300L) delay(300L - elapsed)

            when (result) {
                is NetworkResult.Success -> {
                    Log.d("ArticleDetailVM", "deleteParagraph: 成功, paragraphIndex=$paragraphIndex")
                    // Reload the stored article so the screen shows the content after deletion,
                    // not the passed-in copy.
                    val latestArticle = AppRepository.getGeneratedArticleById(article.id) ?: article
                    setArticle(latestArticle)
                    setToastMessage(result.data.message.ifBlank { "段落已删除" })
                    if (latestArticle.content == article.content) {
                        Log.w("ArticleDetailVM", "deleteParagraph: 本地未定位到待删段落, paragraphIndex=$paragraphIndex")
                        setToastMessage("删除提示：本地未定位到该段落，正文可能未更新")
                    }
                }
                is NetworkResult.ClientError -> {
                    Log.w("ArticleDetailVM", "deleteParagraph: ClientError ${result.message}")
                    setErrorMessage(result.message)
                }
                is NetworkResult.ServerError -> {
                    Log.e("ArticleDetailVM", "deleteParagraph: ServerError ${result.message}")
                    setErrorMessage(if (result.isNetworkError) "网络异常，请稍后重试" else "服务器异常: ${result.message}")
                }
            }
        } catch (e: CancellationException) {
             // Rethrowing keeps coroutine cancellation working; without this, the generic
             // Exception catch below would report a cancelled call as an error.
             throw e
        } catch (e: Exception) {
            Log.e("ArticleDetailVM", "deleteParagraph: exception", e)
            setErrorMessage(e.message ?: "网络异常，请检查连接")
        } finally {
            // Runs on every path, including cancellation and errors, so the deleting state never
            // stays set.
            setDeletingParagraph(false)
        }
    }

    suspend fun discardParagraph(article: GeneratedArticle) {
        try {
            val startTime = System.currentTimeMillis()
            val result = AppRepository.submitParagraphDiscard(article.id)
            // Keep the loading state visible for at least 300 ms
            val elapsed = System.currentTimeMillis() - startTime
            if (elapsed < 300L) delay(300L - elapsed)

            when (result) {
                is NetworkResult.Success -> {
                    Log.d("ArticleDetailVM", "discardParagraph: 成功, message=${result.data}")
                    setToastMessage(result.data.ifBlank { "已放弃新内容" })
                    startParagraphAnimation(ParagraphAnimPhase.Discarding)
                }
                is NetworkResult.ClientError -> {
                    Log.w("ArticleDetailVM", "discardParagraph: ClientError ${result.message}")
                    setErrorMessage(result.message)
                }
                is NetworkResult.ServerError -> {
                    Log.e("ArticleDetailVM", "discardParagraph: ServerError ${result.message}")
                    setErrorMessage(if (result.isNetworkError) "网络异常，请稍后重试" else "服务器异常: ${result.message}")
                }
            }
        } catch (e: CancellationException) {
             throw e
        } catch (e: Exception) {
            Log.e("ArticleDetailVM", "discardParagraph: exception", e)
            setErrorMessage(e.message ?: "网络异常，请检查连接")
        } finally {
            // Clears the discarding state on every exit path.
            setDiscardingParagraph(false)
        }
    }
}
