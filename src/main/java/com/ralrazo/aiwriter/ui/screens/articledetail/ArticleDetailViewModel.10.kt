package com.ralrazo.aiwriter.ui.screens.articledetail

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.repository.AppRepository
import com.ralrazo.aiwriter.util.ContentHashUtil
import com.ralrazo.aiwriter.util.ParagraphHintManager
import com.ralrazo.aiwriter.util.PermissionRequester
import com.ralrazo.aiwriter.util.SettingsManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Paragraph regeneration flow: submits a regenerate request, waits for a minimum time,
// applies the result, and then either awaits the result in place or navigates back.
class ArticleDetailViewModel : ViewModel() {

    private var paragraphRegenerateFromRetry = false

    private var paragraphRegenerateTargetIndex: Int? = null

    private var paragraphRegenerateFromAdvice = false

    private val dialogCloseSettleMs: Long

    fun submitParagraphRegenerate(requirement: String, styleTendency: Int) {
        val old = article ?: return
        // Set synchronously before launching, so a second tap is dropped; the finally block clears
        // it on every exit, including cancellation.
        if (isParagraphRegenerating) return
        isParagraphRegenerating = true
        viewModelScope.launch {
            val beforeTime = System.currentTimeMillis()
            try {
                PermissionRequester.requestNotificationPermission()
                val stayInDetail = SettingsManager.getParagraphTaskStayInDetail() == 1
                val targetText = paragraphRegenerateContent
                // Snapshot the advice flag and target text before suspending, so the hash saved on
                // success matches what was submitted.
                val fromAdviceForDialog = paragraphRegenerateFromAdvice
                val result = AppRepository.submitRegenerateParagraph(
                    articleId = old.id,
                    targetText = targetText,
                    targetIndex = paragraphRegenerateTargetIndex,
                    userRequirement = requirement.trim(),
                    styleIndex = styleTendency,
                    isRetry = paragraphRegenerateFromRetry,
                    stayInDetail = stayInDetail
                )
                Log.d("ArticleDetailVM", "submitParagraphRegenerate: result=${result.javaClass.simpleName}")
                // Keep the submitting state visible for at least 300 ms
                val elapsed = System.currentTimeMillis() - beforeTime
                // For example, a reply after 120 ms waits another 180 ms; at 300 ms or more there
                // is no wait.
                if (elapsed < 300) delay(300 - elapsed)
                when (result) {
                    is NetworkResult.Success -> {
                        // Save the paragraph hash only for advice-driven requests; any other
                        // request stores null.
                        SettingsManager.setParagraphAdviceDiffHash(
                            old.id,
                            if (fromAdviceForDialog) ContentHashUtil.paragraphHash(targetText) else null
                        )
                        showParagraphRegenerateDialog = false
                        clearDiagnoseAdviceLocate()
                        // Hint and failure state change only after the dialog has been hidden for
                        // this long.
                        delay(dialogCloseSettleMs)
                        paragraphFailure = null
                        ParagraphHintManager.markRegenerateUsed()
                        showParagraphHint = false
                        showGestureHint = ParagraphHintManager.shouldShowGestureHint()
                        if (stayInDetail) {
                            startAwaitingParagraphResult(
                                opType = 1,
                                targetText = targetText,
                                targetIndex = paragraphRegenerateTargetIndex
                            )
                        } else {
                            // Incrementing gives observers a new value on every successful submit,
                            // even a repeated one.
                            navigateBackTrigger++
                        }
                    }
                    is NetworkResult.ClientError -> {
                        errorMessage = result.message
                    }
                    is NetworkResult.ServerError -> {
                        errorMessage = if (result.isNetworkError) {
                            "网络异常，请稍后重试"
                        } else {
                            "服务器异常: ${result.message}"
                        }
                    }
                }
            } catch (e: CancellationException) {
                // Rethrow cancellation so the coroutine actually stops instead of being reported
                // as an error by the generic catch below.
                throw e
            } catch (e: Exception) {
                Log.e("ArticleDetailVM", "submitParagraphRegenerate: unexpected exception", e)
                // Fall back to a generic message when the exception has none.
                errorMessage = e.message ?: "网络异常，请检查连接"
            } finally {
                isParagraphRegenerating = false
            }
        }
    }

    private fun fetchParagraphPending(articleId: String) {
        viewModelScope.launch { fetchParagraphPendingBody(articleId) }
    }

}
