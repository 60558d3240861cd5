package com.ralrazo.aiwriter.ui.screens.articledetail

import android.util.Log
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.network.dto.ParagraphPendingResponse
import com.ralrazo.aiwriter.data.repository.AppRepository
import com.ralrazo.aiwriter.util.SettingsManager
import kotlin.ranges.IntRange
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ArticleDetailViewModel : ViewModel() {
    private var awaitingFallbackJob: Job? = null
    private var awaitingStartAt: Long = 0L
    private var awaitingTickJob: Job? = null

    // ── 段落待确认 state ────────────────
    private var pendingParagraphServerMtime: Long = 0L
    private var pendingTextOffset: Int? = null
    private var pendingTextRangeEnd: Int? = null
    private var pendingTextRangeStart: Int? = null

    /** Total wait before giving up on the foreground result (ms). */
    private val awaitingTimeoutMs: Long

    /** Interval of the fallback poll while awaiting a result (ms). */
    private val awaitingFallbackIntervalMs: Long

    private fun startAwaitingParagraphResult(
        opType: Int,
        targetText: String,
        selectionRange: IntRange?,
        targetIndex: Int?
    ) {
        // A second start while waiting would launch duplicate tick and poll jobs, so it is
        // ignored.
        if (isAwaitingParagraphResult) return
        isAwaitingParagraphResult = true
        awaitingParagraphOpType = opType
        awaitingParagraphTargetText = targetText
        awaitingParagraphSelectionRange = selectionRange
        awaitingParagraphIndex = targetIndex
        awaitingStartAt = System.currentTimeMillis()
        AppRepository.foregroundParagraphWaitId = article?.id
        // Re-check whenever the repository reports a finished task
        awaitingTickJob = viewModelScope.launch {
            // snapshotFlow emits the current tick as soon as collection starts, so drop(1) skips
            // it and only a task that finishes after the wait began triggers a settle.
            snapshotFlow { AppRepository.taskCompletionTick }
                .drop(1)
                .collect { settleAwaitingParagraphResult() }
        }
        // Fallback polling until the result settles or the wait times out
        awaitingFallbackJob = viewModelScope.launch {
            while (isActive && isAwaitingParagraphResult) {
                delay(awaitingFallbackIntervalMs)
                // The tick job may have ended the wait during the delay.
                if (!isAwaitingParagraphResult) return@launch
                if (System.currentTimeMillis() - awaitingStartAt > awaitingTimeoutMs) {
                    toastMessage = "正在生成中，完成后将通知你"
                    endAwaitingParagraphResult()
                    return@launch
                }
                settleAwaitingParagraphResult()
            }
        }
    }

    /** 前台 tick / 兜底轮询：拉取 pending 并判断等待是否结束。 */
    private suspend fun settleAwaitingParagraphResult() {
        val id = article?.id ?: return
        when (val result = AppRepository.fetchParagraphPending(id)) {
            is NetworkResult.Success -> {
                val data = result.data
                applyParagraphPendingResponse(data, id)
                Log.d(
                    "ArticleDetailVM",
                    "settleAwaiting: has_pending=${data.hasPending}, op_type=${data.opType}, done=${data.done}" +
                        ", offset='${data.offset}', old.len=${data.oldContent.length}" +
                        ", new.len=${data.newContent.length}, built=$hasPendingParagraph"
                )
                // The response is applied first so that hasPendingParagraph already reflects it
                // when deciding whether the wait is over.
                finishAwaitingIfSettled(data)
            }
            is NetworkResult.ClientError -> Log.w("ArticleDetailVM", "settleAwaiting: ClientError ${result.message}")
            is NetworkResult.ServerError -> Log.w("ArticleDetailVM", "settleAwaiting: ServerError ${result.message}")
        }
    }

    private fun finishAwaitingIfSettled(data: ParagraphPendingResponse?) {
        if (!isAwaitingParagraphResult) return
        // Pending paragraph is already built locally.
        if (hasPendingParagraph) {
            awaitingResultSettledTick++
            endAwaitingParagraphResult()
            return
        }
        // Otherwise judge by the server's pending state.
        if (data != null) {
            // The server still reports a pending result but none was built locally, so the wait
            // ends with an error prompt.
            if (data.hasPending == 1) {
                toastMessage = "生成结果异常，请下拉刷新或返回列表查看"
                endAwaitingParagraphResult()
                return
            }
            // done == -2 is a failure and done == 2 is an empty result. Any other value keeps
            // waiting.
            if (data.done == -2) {
                toastMessage = when (awaitingParagraphOpType) {
                    2 -> "新段落生成失败，请重试"
                    1 -> "段落重新生成失败，请重试"
                    4 -> "文本重写失败，请重试"
                    else -> "文本生成失败，请重试"
                }
                endAwaitingParagraphResult()
                return
            }
            if (data.done == 2) {
                toastMessage = "本次生成未返回结果，可下拉刷新或重试"
                endAwaitingParagraphResult()
            }
        }
    }

    fun endAwaitingParagraphResult() {
        val wid = article?.id
        // The wait id is released before the awaiting check, so ending always frees this article's
        // claim. It is only cleared if it still names this article, so a claim held for another
        // article is kept.
        if (AppRepository.foregroundParagraphWaitId != null && AppRepository.foregroundParagraphWaitId == wid) {
            AppRepository.foregroundParagraphWaitId = null
        }
        // Repeated calls do nothing beyond releasing the wait id.
        if (!isAwaitingParagraphResult) return
        isAwaitingParagraphResult = false
        awaitingParagraphTargetText = ""
        awaitingParagraphSelectionRange = null
        awaitingParagraphIndex = null
        awaitingTickJob?.cancel()
        awaitingTickJob = null
        awaitingFallbackJob?.cancel()
        awaitingFallbackJob = null
    }

    /** 用户点击「完成」：采纳待确认段落 */
    fun confirmParagraphDone() {
        // This rejects repeated taps and taps made during an animation or a discard.
        if (article == null || isApplyingParagraph || isDiscardingParagraph || !hasPendingParagraph || paragraphAnimPhase != ParagraphAnimPhase.Idle) return
        isApplyingParagraph = true
        viewModelScope.launch {
            try {
                startParagraphAnimation(ParagraphAnimPhase.ConfirmDone)
            } finally {
                // The flag is reset in finally so that a cancelled or failed animation cannot lock
                // the buttons.
                isApplyingParagraph = false
            }
        }
    }

    /** 用户点击「放弃」：放弃待确认段落 */
    fun discardParagraph() {
        if (article == null || isApplyingParagraph || isDiscardingParagraph || !hasPendingParagraph || paragraphAnimPhase != ParagraphAnimPhase.Idle) return
        isDiscardingParagraph = true
        viewModelScope.launch {
            try {
                // The guard only lets discard run while the phase is Idle, so the ConfirmDone
                // branch is skipped and pending state is cleared without writing to the body.
                finishParagraphAnimation()
            } finally {
                isDiscardingParagraph = false
            }
        }
    }

    /** 切换到指定的动画阶段 */
    fun advanceParagraphAnimPhase(phase: ParagraphAnimPhase) { paragraphAnimPhase = phase }

    /** 开始指定阶段动画 */
    private fun startParagraphAnimation(phase: ParagraphAnimPhase) {
        paragraphAnimPhase = phase
        viewModelScope.launch {
            // The phase may have been changed through advanceParagraphAnimPhase before this
            // coroutine runs; in that case nothing is finished here.
            if (paragraphAnimPhase == phase) {
                finishParagraphAnimation()
                paragraphAnimPhase = ParagraphAnimPhase.Idle
            }
        }
    }

    /** 动画结束：ConfirmDone 时将待确认段落写入正文，再清除 pending 状态 */
    fun finishParagraphAnimation() {
        if (paragraphAnimPhase == ParagraphAnimPhase.ConfirmDone) {
            val a = article
            if (a != null) {
                // Op type 2 inserts a new paragraph, and every other type replaces the old text.
                // Blank content skips the write, but the pending state is still cleared below.
                val newContent = when (pendingOpType) {
                    2 -> if (pendingNewContent.isNotBlank())
                        insertParagraphIntoContent(a.content, pendingNewContent)
                    else {
                        notifyParagraphLocateAnomaly("采纳异常：新段落内容为空，正文未写入")
                        null
                    }
                    else -> if (pendingOldContent.isNotBlank() && pendingNewContent.isNotBlank())
                        replacePendingContent(a.content, pendingOldContent, pendingNewContent)
                    else {
                        notifyParagraphLocateAnomaly("采纳异常：待替换内容为空，正文未替换")
                        null
                    }
                }
                if (newContent != null) {
                    val serverMtime = pendingParagraphServerMtime
                    AppRepository.updateArticleContentInCache(a.id, newContent, serverMtime)
                    // The cached article is preferred. The fallback copy uses the server mtime
                    // when it is positive and the current time otherwise.
                    article = AppRepository.getGeneratedArticleById(a.id)
                        ?: a.copy(
                            content = newContent,
                            updatedAt = serverMtime.takeIf { it > 0L } ?: System.currentTimeMillis()
                        )
                    // The result is synced only when the body actually changed.
                    if (newContent != a.content) {
                        // These are captured before the reset below clears the pending fields,
                        // because the sync coroutine runs afterwards.
                        val savedOpType = pendingOpType
                        val savedOldPending = pendingOldContent
                        val savedNewPending = pendingNewContent
                        viewModelScope.launch {
                            AppRepository.syncParagraphResult(a.id, savedOpType, savedOldPending, savedNewPending, serverMtime)
                        }
                    }
                }
            }
        }
        // This reset runs on every call, whatever the phase.
        hasPendingParagraph = false
        pendingResolved = true
        pendingOpType = 1
        pendingInsertAnchor = ""
        pendingParagraphIndex = null
        pendingTextOffset = null
        pendingTextRangeStart = null
        pendingTextRangeEnd = null
        pendingOldContent = ""
        pendingNewContent = ""
        pendingParagraphServerMtime = 0L
        pendingDiffBaseline = null
        article?.id?.let { SettingsManager.setParagraphAdviceDiffHash(it, null) }
        AppRepository.notifyTaskCompletion()
    }

    private fun notifyParagraphLocateAnomaly(
        message: String,
        paragraphIndex: Int? = null,
        matchedIndex: Int? = null
    ) {
        android.util.Log.w(
            "ArticleDetailVM",
            "段落采纳本地定位: $message | paragraph_index=$paragraphIndex, matched_index=$matchedIndex（0 基）"
        )
        toastMessage = message
    }
}
