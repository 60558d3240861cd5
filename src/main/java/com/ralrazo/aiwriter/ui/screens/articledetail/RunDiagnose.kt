/*
 * Requests a diagnosis for the article, passing the previous report's category, type and md5 when
 * there is one. On success the report is saved with a timestamp and put into state. Then either a
 * toast is shown, or the dialog is closed and the report opened after dialogCloseSettleMs. Client
 * errors, server errors and unexpected exceptions set errorMessage. Cancellation is rethrown, and
 * isDiagnosing is cleared on every exit.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import android.util.Log

import com.ralrazo.aiwriter.data.model.GeneratedArticle
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.network.dto.DiagnoseResponse
import com.ralrazo.aiwriter.data.repository.AppRepository
import com.ralrazo.aiwriter.data.repository.DiagnoseReportRepository

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

/**
 * 发起 diagnose 请求、处理成功/错误响应，并按 [reopenReport] 决定弹
 * `toast("检测已完成")` 还是直接打开报告页。结束时总会清除检测中状态。
 */
internal suspend fun ArticleDetailViewModel.runDiagnose(
    current: GeneratedArticle,
    previousReport: DiagnoseResponse?,
    reopenReport: Boolean
) {
    try {
        // When previousReport is null, all three optional fields are sent as null.
        val result = AppRepository.diagnoseArticle(
            id = current.id,
            category = previousReport?.category,
            type = previousReport?.type,
            articleMd5 = previousReport?.articleMd5
        )
        when (result) {
            is NetworkResult.Success -> {
                // The same timestamp is both saved and shown, so the stored time and the displayed
                // time match.
                val now = System.currentTimeMillis()
                val response = result.data
                // 持久化诊断报告
                DiagnoseReportRepository.save(current.id, response, now)
                diagnoseReport = response
                diagnoseReportTime = now
                diagnoseReportFocusAdvice = null
                if (!reopenReport) {
                    // 仅 toast 提示
                    toastMessage = "检测已完成"
                } else {
                    // 先关闭诊断弹窗，等待其消失后再打开报告
                    showDiagnoseDialog = false
                    // If the coroutine is cancelled during this wait, the report is not opened. It
                    // has already been saved, though, and finally still clears isDiagnosing.
                    delay(dialogCloseSettleMs)
                    showDiagnoseReport = true
                }
            }
            is NetworkResult.ClientError -> {
                errorMessage = result.message
            }
            is NetworkResult.ServerError -> {
                errorMessage = (
                    if (result.isNetworkError) "网络异常，请稍后重试"
                    else "服务器异常: ${result.message}"
                )
            }
        }
    } catch (e: CancellationException) {
        // 协程取消必须向上传播，不能吞掉
        throw e
    } catch (e: Exception) {
        Log.e("ArticleDetailVM", "launchDiagnose: unexpected exception", e)
        // An exception without a message falls back to a fixed network message.
        errorMessage = e.message ?: "网络异常，请检查连接"
    } finally {
        // Runs after success, handled errors, exceptions and cancellation alike.
        isDiagnosing = false
    }
}
