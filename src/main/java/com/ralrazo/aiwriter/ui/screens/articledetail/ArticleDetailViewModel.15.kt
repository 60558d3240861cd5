package com.ralrazo.aiwriter.ui.screens.articledetail

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrazo.aiwriter.data.model.GeneratedArticle
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.repository.AppRepository
import com.ralrazo.aiwriter.util.PermissionRequester
import com.ralrazo.aiwriter.util.SettingsManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.ranges.IntRange
import kotlin.ranges.coerceIn
import kotlin.text.trim

class ArticleDetailViewModel : ViewModel() {

    private var textGenerateFromRetry: Boolean = false
    private var textGenerateTargetIndex: Int? = null

    fun submitRegenerateText(requirement: String, styleTendency: Int) {
        val article = getArticle() ?: return
        // Rejects a second submit while one is running; the flag is set before the coroutine
        // starts, so a quick double tap returns here.
        if (isTextGenerating()) return
        setTextGenerating(true)
        viewModelScope.launch {
            try {
                val t0 = System.currentTimeMillis()
                val settleGuardMs = 300L
                PermissionRequester.requestNotificationPermission()
                if (!savePendingEditBeforeSubmit(article)) return@launch
                val stayInDetail = SettingsManager.paragraphSubmitStayInDetail == 1

                val result = AppRepository.submitRegenerateText(
                    article.id,
                    getTextGenerateParagraphText(),
                    getTextGenerateSelectionStart(),
                    getTextGenerateSelectionEnd(),
                    textGenerateTargetIndex,
                    requirement.trim(),
                    styleTendency,
                    textGenerateFromRetry,
                    stayInDetail
                )
                Log.d("ArticleDetailVM", "submitRegenerateText: result=${result::class.java.simpleName}")
                val elapsed = System.currentTimeMillis() - t0
                // Keeps the call at least 300 ms long: if it returned in 120 ms, this waits
                // another 180 ms; slower calls do not wait.
                if (elapsed < settleGuardMs) delay(settleGuardMs - elapsed)

                when (result) {
                    is NetworkResult.Success -> {
                        exitAfterTextGenerateSubmit(4, stayInDetail)
                    }
                    is NetworkResult.ClientError -> setErrorMessage(result.message)
                    is NetworkResult.ServerError -> setErrorMessage(
                        if (result.isNetworkError) "网络异常，请稍后重试" else "服务器异常: ${result.message}",
                    )
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so it ends the coroutine rather than being shown as an
                // error message.
                throw e
            } catch (e: Exception) {
                android.util.Log.e("ArticleDetailVM", "submitRegenerateText: unexpected exception", e)
                setErrorMessage(e.message ?: "网络异常，请检查连接")
            } finally {
                // Runs on every exit, including the early return after a failed save, so the
                // generating flag is always cleared.
                setTextGenerating(false)
            }
        }
    }

    private suspend fun exitAfterTextGenerateSubmit(opType: Int, stayInDetail: Boolean) {
        setShowTextGenerateDialog(false)
        delay(dialogCloseSettleMs)
        setParagraphFailure(null)
        val paraText = getTextGenerateParagraphText()
        val range = if (opType == 4) {
            // Clamps the selection to the paragraph: with length 10, start 3 and end 7 give 3..6;
            // an empty or reversed selection gives null.
            val s = getTextGenerateSelectionStart().coerceIn(0, paraText.length)
            val e = getTextGenerateSelectionEnd().coerceIn(s, paraText.length)
            if (e > s) IntRange(s, e - 1) else null
        } else null
        cancelParagraphEdit()
        if (stayInDetail) {
            startAwaitingParagraphResult(opType, paraText, range, textGenerateTargetIndex)
        } else {
            setNavigateBackTrigger(getNavigateBackTrigger() + 1)
        }
    }

    private val dialogCloseSettleMs: Long

}
