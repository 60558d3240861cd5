/*
 * Requests key-point extraction for an article and applies the result to the view model's
 * extract-points dialog state. Non-blank text fills the dialog, is recorded by dialog type and is
 * persisted. Blank text, client, server and unexpected errors set errorMessage instead, and
 * isExtractingPoints is always reset at the end.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import android.util.Log

import com.ralrazo.aiwriter.data.model.ExtractPointsRecord
import com.ralrazo.aiwriter.data.model.GeneratedArticle
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.repository.AppRepository
import com.ralrazo.aiwriter.data.repository.ExtractPointsRepository

import java.util.concurrent.CancellationException

/** 提交要点提取请求 */
suspend fun submitExtractPoints(viewModel: ArticleDetailViewModel, old: GeneratedArticle) {
    try {
        // The dialog type read at call time selects the kind of points, and the same type keys the
        // record and the save below; the last argument is the fixed value 1.
        val result = AppRepository.extractImportArticlePoints(old.id, viewModel.extractPointsDialogType, 1)
        when (result) {
            is NetworkResult.Success -> {
                // Trimming makes a whitespace-only draft count as empty.
                val extracted = result.data.draftContent.trim()
                // 非空校验
                if (extracted.isEmpty()) {
                    viewModel.errorMessage = "要点提取失败：未提取到有效要点，请重试"
                } else {
                    // 填充输入框
                    val now = System.currentTimeMillis()
                    viewModel.extractPointsDialogText = extracted
                    // Making the saved text equal to the current text, with dirty false, marks the
                    // dialog as having no unsaved edits.
                    viewModel.extractPointsDialogSavedText = extracted
                    viewModel.extractPointsDialogDirty = false
                    // 更新状态
                    viewModel.extractPointsDialogHasPoints = true
                    viewModel.extractPointsDialogExtractedAt = now
                    // 更新 extractPointsRecordsByType
                    viewModel.extractPointsRecordsByType = viewModel.extractPointsRecordsByType + (viewModel.extractPointsDialogType to ExtractPointsRecord(extracted, viewModel.extractPointsDialogType, now))
                    // 持久化
                    ExtractPointsRepository.save(old.id, extracted, viewModel.extractPointsDialogType)
                    viewModel.toastMessage = "要点已提取"
                }
            }
            is NetworkResult.ClientError -> {
                // 失败状态：提示错误信息
                viewModel.errorMessage = result.message
            }
            is NetworkResult.ServerError -> {
                viewModel.errorMessage = if (result.isNetworkError) "网络异常，请稍后重试" else "服务器异常: ${result.message}"
            }
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine still cancels instead of showing an error, and
        // the finally block still runs.
        throw e
    } catch (e: Exception) {
        Log.e("ArticleDetailVM", "submitExtractPoints: unexpected exception", e)
        // Falls back to a fixed message when the exception has none.
        viewModel.errorMessage = e.message ?: "网络异常，请检查连接"
    } finally {
        // 无论成功/失败，恢复 isExtractingPoints = false
        viewModel.isExtractingPoints = false
    }
}
