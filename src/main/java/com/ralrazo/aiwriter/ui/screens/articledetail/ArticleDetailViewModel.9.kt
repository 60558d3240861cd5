package com.ralrazo.aiwriter.ui.screens.articledetail

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrazo.aiwriter.data.model.GeneratedArticle
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.repository.AppRepository
import com.ralrazo.aiwriter.util.ParagraphHintManager
import com.ralrazo.aiwriter.util.PermissionRequester
import com.ralrazo.aiwriter.util.SettingsManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ArticleDetailViewModel(
) : ViewModel() {

    private var insertParagraphOldContent: String? = null
    private var insertParagraphAnchorIndex: Int? = null
    private var insertParagraphFromRetry = false
    private val dialogCloseSettleMs: Long
    fun submitInsertParagraph(requirement: String, styleTendency: Int) {
        val article = getArticle() ?: return
        // Guards against double submission. The flag set here is cleared in the finally block on
        // every path, including a failed save, an error or cancellation.
        if (isParagraphRegenerating()) return
        setParagraphRegenerating(true)
        viewModelScope.launch {
            try {
                val startTime = System.currentTimeMillis()
                PermissionRequester.requestNotificationPermission()

                val saved = savePendingEditBeforeSubmit(article)
                // If the pending edit cannot be saved, nothing is submitted.
                if (!saved) return@launch

                // A value of 1 waits for the result on this screen. Any other value submits and
                // navigates back.
                val stayOnDetail = SettingsManager.paragraphTaskStayInDetail == 1
                val result =
                    AppRepository.submitInsertParagraph(
                        articleId = article.id,
                        paragraphContent = insertParagraphOldContent,
                        paragraphAnchorIndex = insertParagraphAnchorIndex,
                        requirement = requirement.trim(),
                        styleTendency = styleTendency,
                        isRetry = insertParagraphFromRetry,
                        waitForResult = stayOnDetail,
                    )
                Log.d("ArticleDetailVM", "submitInsertParagraph: result=${result.javaClass.simpleName}")

                // Keep the submitting state visible for at least 300 ms
                val elapsed = System.currentTimeMillis() - startTime
                // For example, a 120 ms response waits another 180 ms.
                if (elapsed < 300) {
                    delay(300 - elapsed)
                }

                when (result) {
                    is NetworkResult.Success -> {
                        setShowParagraphRegenerateDialog(false)
                        // Captured before the settle delay and before leaving insert mode, so the
                        // awaiting state gets the content that was submitted.
                        val oldContent = insertParagraphOldContent
                        // The dialog is hidden first, and state is reset only after this pause.
                        delay(dialogCloseSettleMs)
                        setParagraphFailure(null)
                        exitInsertParagraphMode()
                        if (isParagraphEditActive()) cancelParagraphEdit()
                        if (stayOnDetail) {
                            startAwaitingParagraphResult(
                                mode = 2,
                                oldContent = oldContent,
                                anchorIndex = insertParagraphAnchorIndex,
                            )
                        } else {
                            // Incremented so each success is a new value that observers react to.
                            setNavigateBackTrigger(getNavigateBackTrigger() + 1)
                        }
                    }
                    is NetworkResult.ClientError -> {
                        setErrorMessage(result.message)
                    }
                    is NetworkResult.ServerError -> {
                        setErrorMessage(if (result.isNetworkError) "网络异常，请稍后重试" else "服务器异常: ${result.message}")
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation propagates instead of being shown as an
                // error. Kotlin's CancellationException is this same JVM type.
                throw e
            } catch (e: Exception) {
                Log.e("ArticleDetailVM", "submitInsertParagraph: unexpected exception", e)
                setErrorMessage(e.message ?: "网络异常，请检查连接")
            } finally {
                setParagraphRegenerating(false)
            }
        }
    }

    private fun initHintState() {
        setShowParagraphHint(ParagraphHintManager.shouldShowHint())
        setShowGestureHint(ParagraphHintManager.shouldShowGestureHint())
    }

    fun dismissParagraphHint() {
        ParagraphHintManager.dismissHint()
        setShowParagraphHint(false)
    }

    fun dismissGestureHint() {
        ParagraphHintManager.dismissGestureHint()
        setShowGestureHint(false)
    }

}
